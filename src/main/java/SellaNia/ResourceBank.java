package SellaNia;

/**
 * The canvas keeps two fields of this type and only ever sets them to null.
 */
class ResourceBank {
}

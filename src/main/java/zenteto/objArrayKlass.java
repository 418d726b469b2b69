package zenteto;

/**
 * Declares no fields or methods and is visible only within zenteto.
 */
class objArrayKlass {
}

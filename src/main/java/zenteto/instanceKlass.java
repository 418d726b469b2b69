package zenteto;

/**
 * Declares no fields or methods and is visible only within zenteto. Agent hands an instance,
 * and a soft reference to it, to the native init.
 */
class instanceKlass {
}

/**
 * Declares an empty class with no fields, methods or behavior.
 */
class MaverickTests$2 {
}

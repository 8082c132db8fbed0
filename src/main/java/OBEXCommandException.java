/**
 * Checked exception for OBEX command errors, carrying an optional message.
 */
class OBEXCommandException extends Exception {
    OBEXCommandException() {
        super();
    }

    OBEXCommandException(String str) {
        super(str);
    }
}

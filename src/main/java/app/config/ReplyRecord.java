package app.config;

/**
 * Constructors take one, three, four or five string parts; instances hold no fields.
 */
public class ReplyRecord {
    public ReplyRecord(String address) {
    }

    public ReplyRecord(String number, String type, String value) {
    }

    public ReplyRecord(String number, String id, String type, String value) {
    }

    public ReplyRecord(String number, String unit, String precision, String type, String value) {
    }
}

/*
 * Mutable builder for OuterMessage that wraps the lite builder's working instance; every setter
 * first calls copyOnWrite, then hands the value to the matching static OuterMessage setter on that
 * instance.
 */
package app.field;

public final class OuterMessageBuilder extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public OuterMessageBuilder(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }


    public final void setStringValue(java.lang.String value) {
        // This must run before the static setter, so a message already returned by build is never
        // mutated.
        copyOnWrite();
        app.field.OuterMessage.setStringValue((app.field.OuterMessage) instance, value);
    }


    public final void setFieldMessage(app.field.FieldMessage value) {
        copyOnWrite();
        app.field.OuterMessage.setFieldMessage((app.field.OuterMessage) instance, value);
    }


    public final void setRecordValue(app.field.RecordValue value) {
        copyOnWrite();
        app.field.OuterMessage.setRecordValue((app.field.OuterMessage) instance, value);
    }

    public final void setItemValue(app.field.ItemValue value) {
        copyOnWrite();
        app.field.OuterMessage.setItemValue((app.field.OuterMessage) instance, value);
    }
}

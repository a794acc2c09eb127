/*
 * Empty marker interface that only inherits the protobuf lite message-or-builder contract.
 */
package app.field;

public interface FieldMessageOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}

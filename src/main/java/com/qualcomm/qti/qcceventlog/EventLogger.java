package com.qualcomm.qti.qcceventlog;

public final class EventLogger {
  private EventLogger() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  /**
   * Protobuf enum {@code EventType}
   */
  public enum EventType
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>DEBUG = 0;</code>
     */
    DEBUG(0),
    /**
     * <code>INFO = 1;</code>
     */
    INFO(1),
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>DEBUG = 0;</code>
     */
    public static final int DEBUG_VALUE = 0;
    /**
     * <code>INFO = 1;</code>
     */
    public static final int INFO_VALUE = 1;


    @java.lang.Override
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static EventType valueOf(int value) {
      return forNumber(value);
    }

    public static EventType forNumber(int value) {
      switch (value) {
        case 0: return DEBUG;
        case 1: return INFO;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<EventType>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        EventType> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<EventType>() {
            @java.lang.Override
            public EventType findValueByNumber(int number) {
              return EventType.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      return EventTypeVerifier.INSTANCE;
    }

    private static final class EventTypeVerifier implements 
         com.google.protobuf.Internal.EnumVerifier { 
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new EventTypeVerifier();
            @java.lang.Override
            public boolean isInRange(int number) {
              return EventType.forNumber(number) != null;
            }
          };

    private final int value;

    private EventType(int value) {
      this.value = value;
    }

  }

  public interface QtrHeaderOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>int32 module = 1;</code>
     * @return The module.
     */
    int getModule();

    /**
     * <code>int32 event = 2;</code>
     * @return The event.
     */
    int getEvent();

    /**
     * <code>.EventType type = 3;</code>
     * @return The enum numeric value on the wire for type.
     */
    int getTypeValue();
    /**
     * <code>.EventType type = 3;</code>
     * @return The type.
     */
    com.qualcomm.qti.qcceventlog.EventLogger.EventType getType();

    /**
     * <code>int32 payloadLen = 4;</code>
     * @return The payloadLen.
     */
    int getPayloadLen();
  }
  /**
   * Protobuf type {@code QtrHeader}
   */
  public  static final class QtrHeader extends
      com.google.protobuf.GeneratedMessageLite<
          QtrHeader, QtrHeader.Builder> implements
      QtrHeaderOrBuilder {
    private QtrHeader() {
    }
    public static final int MODULE_FIELD_NUMBER = 1;
    private int module_;
    /**
     * <code>int32 module = 1;</code>
     * @return The module.
     */
    @java.lang.Override
    public int getModule() {
      return module_;
    }
    /**
     * <code>int32 module = 1;</code>
     * @param value The module to set.
     */
    private void setModule(int value) {
      
      module_ = value;
    }
    /**
     * <code>int32 module = 1;</code>
     */
    private void clearModule() {
      
      module_ = 0;
    }

    public static final int EVENT_FIELD_NUMBER = 2;
    private int event_;
    /**
     * <code>int32 event = 2;</code>
     * @return The event.
     */
    @java.lang.Override
    public int getEvent() {
      return event_;
    }
    /**
     * <code>int32 event = 2;</code>
     * @param value The event to set.
     */
    private void setEvent(int value) {
      
      event_ = value;
    }
    /**
     * <code>int32 event = 2;</code>
     */
    private void clearEvent() {
      
      event_ = 0;
    }

    public static final int TYPE_FIELD_NUMBER = 3;
    private int type_;
    /**
     * <code>.EventType type = 3;</code>
     * @return The enum numeric value on the wire for type.
     */
    @java.lang.Override
    public int getTypeValue() {
      return type_;
    }
    /**
     * <code>.EventType type = 3;</code>
     * @return The type.
     */
    @java.lang.Override
    public com.qualcomm.qti.qcceventlog.EventLogger.EventType getType() {
      com.qualcomm.qti.qcceventlog.EventLogger.EventType result = com.qualcomm.qti.qcceventlog.EventLogger.EventType.forNumber(type_);
      return result == null ? com.qualcomm.qti.qcceventlog.EventLogger.EventType.UNRECOGNIZED : result;
    }
    /**
     * <code>.EventType type = 3;</code>
     * @param value The enum numeric value on the wire for type to set.
     */
    private void setTypeValue(int value) {
        type_ = value;
    }
    /**
     * <code>.EventType type = 3;</code>
     * @param value The type to set.
     */
    private void setType(com.qualcomm.qti.qcceventlog.EventLogger.EventType value) {
      type_ = value.getNumber();
      
    }
    /**
     * <code>.EventType type = 3;</code>
     */
    private void clearType() {
      
      type_ = 0;
    }

    public static final int PAYLOADLEN_FIELD_NUMBER = 4;
    private int payloadLen_;
    /**
     * <code>int32 payloadLen = 4;</code>
     * @return The payloadLen.
     */
    @java.lang.Override
    public int getPayloadLen() {
      return payloadLen_;
    }
    /**
     * <code>int32 payloadLen = 4;</code>
     * @param value The payloadLen to set.
     */
    private void setPayloadLen(int value) {
      
      payloadLen_ = value;
    }
    /**
     * <code>int32 payloadLen = 4;</code>
     */
    private void clearPayloadLen() {
      
      payloadLen_ = 0;
    }

    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code QtrHeader}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader, Builder> implements
        com.qualcomm.qti.qcceventlog.EventLogger.QtrHeaderOrBuilder {
      // Construct using com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>int32 module = 1;</code>
       * @return The module.
       */
      @java.lang.Override
      public int getModule() {
        return instance.getModule();
      }
      /**
       * <code>int32 module = 1;</code>
       * @param value The module to set.
       * @return This builder for chaining.
       */
      public Builder setModule(int value) {
        copyOnWrite();
        instance.setModule(value);
        return this;
      }
      /**
       * <code>int32 module = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearModule() {
        copyOnWrite();
        instance.clearModule();
        return this;
      }

      /**
       * <code>int32 event = 2;</code>
       * @return The event.
       */
      @java.lang.Override
      public int getEvent() {
        return instance.getEvent();
      }
      /**
       * <code>int32 event = 2;</code>
       * @param value The event to set.
       * @return This builder for chaining.
       */
      public Builder setEvent(int value) {
        copyOnWrite();
        instance.setEvent(value);
        return this;
      }
      /**
       * <code>int32 event = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearEvent() {
        copyOnWrite();
        instance.clearEvent();
        return this;
      }

      /**
       * <code>.EventType type = 3;</code>
       * @return The enum numeric value on the wire for type.
       */
      @java.lang.Override
      public int getTypeValue() {
        return instance.getTypeValue();
      }
      /**
       * <code>.EventType type = 3;</code>
       * @param value The type to set.
       * @return This builder for chaining.
       */
      public Builder setTypeValue(int value) {
        copyOnWrite();
        instance.setTypeValue(value);
        return this;
      }
      /**
       * <code>.EventType type = 3;</code>
       * @return The type.
       */
      @java.lang.Override
      public com.qualcomm.qti.qcceventlog.EventLogger.EventType getType() {
        return instance.getType();
      }
      /**
       * <code>.EventType type = 3;</code>
       * @param value The enum numeric value on the wire for type to set.
       * @return This builder for chaining.
       */
      public Builder setType(com.qualcomm.qti.qcceventlog.EventLogger.EventType value) {
        copyOnWrite();
        instance.setType(value);
        return this;
      }
      /**
       * <code>.EventType type = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearType() {
        copyOnWrite();
        instance.clearType();
        return this;
      }

      /**
       * <code>int32 payloadLen = 4;</code>
       * @return The payloadLen.
       */
      @java.lang.Override
      public int getPayloadLen() {
        return instance.getPayloadLen();
      }
      /**
       * <code>int32 payloadLen = 4;</code>
       * @param value The payloadLen to set.
       * @return This builder for chaining.
       */
      public Builder setPayloadLen(int value) {
        copyOnWrite();
        instance.setPayloadLen(value);
        return this;
      }
      /**
       * <code>int32 payloadLen = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearPayloadLen() {
        copyOnWrite();
        instance.clearPayloadLen();
        return this;
      }

    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "module_",
              "event_",
              "type_",
              "payloadLen_",
            };
            java.lang.String info =
                "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0004\u0002\u0004" +
                "\u0003\f\u0004\u0004";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        // fall through
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader> parser = PARSER;
          if (parser == null) {
            synchronized (com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }


    private static final com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader DEFAULT_INSTANCE;
    static {
      QtrHeader defaultInstance = new QtrHeader();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        QtrHeader.class, defaultInstance);
    }

    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<QtrHeader> PARSER;

    public static com.google.protobuf.Parser<QtrHeader> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface QtrPayloadOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>bytes payload = 1;</code>
     * @return The payload.
     */
    com.google.protobuf.ByteString getPayload();
  }
  /**
   * Protobuf type {@code QtrPayload}
   */
  public  static final class QtrPayload extends
      com.google.protobuf.GeneratedMessageLite<
          QtrPayload, QtrPayload.Builder> implements
      QtrPayloadOrBuilder {
    private QtrPayload() {
      payload_ = com.google.protobuf.ByteString.EMPTY;
    }
    public static final int PAYLOAD_FIELD_NUMBER = 1;
    private com.google.protobuf.ByteString payload_;
    /**
     * <code>bytes payload = 1;</code>
     * @return The payload.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString getPayload() {
      return payload_;
    }
    /**
     * <code>bytes payload = 1;</code>
     * @param value The payload to set.
     */
    private void setPayload(com.google.protobuf.ByteString value) {
      java.lang.Class<?> valueClass = value.getClass();
  
      payload_ = value;
    }
    /**
     * <code>bytes payload = 1;</code>
     */
    private void clearPayload() {
      
      payload_ = getDefaultInstance().getPayload();
    }

    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code QtrPayload}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload, Builder> implements
        com.qualcomm.qti.qcceventlog.EventLogger.QtrPayloadOrBuilder {
      // Construct using com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>bytes payload = 1;</code>
       * @return The payload.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString getPayload() {
        return instance.getPayload();
      }
      /**
       * <code>bytes payload = 1;</code>
       * @param value The payload to set.
       * @return This builder for chaining.
       */
      public Builder setPayload(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setPayload(value);
        return this;
      }
      /**
       * <code>bytes payload = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearPayload() {
        copyOnWrite();
        instance.clearPayload();
        return this;
      }

    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "payload_",
            };
            java.lang.String info =
                "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\n";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        // fall through
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload> parser = PARSER;
          if (parser == null) {
            synchronized (com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }


    private static final com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload DEFAULT_INSTANCE;
    static {
      QtrPayload defaultInstance = new QtrPayload();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        QtrPayload.class, defaultInstance);
    }

    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<QtrPayload> PARSER;

    public static com.google.protobuf.Parser<QtrPayload> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface QtrMessageOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>.QtrHeader qtrHeader = 1;</code>
     * @return Whether the qtrHeader field is set.
     */
    boolean hasQtrHeader();
    /**
     * <code>.QtrHeader qtrHeader = 1;</code>
     * @return The qtrHeader.
     */
    com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader getQtrHeader();

    /**
     * <code>.QtrPayload qtrPayload = 2;</code>
     * @return Whether the qtrPayload field is set.
     */
    boolean hasQtrPayload();
    /**
     * <code>.QtrPayload qtrPayload = 2;</code>
     * @return The qtrPayload.
     */
    com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload getQtrPayload();
  }
  /**
   * Protobuf type {@code QtrMessage}
   */
  public  static final class QtrMessage extends
      com.google.protobuf.GeneratedMessageLite<
          QtrMessage, QtrMessage.Builder> implements
      QtrMessageOrBuilder {
    private QtrMessage() {
    }
    public static final int QTRHEADER_FIELD_NUMBER = 1;
    private com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader qtrHeader_;
    /**
     * <code>.QtrHeader qtrHeader = 1;</code>
     */
    @java.lang.Override
    public boolean hasQtrHeader() {
      return qtrHeader_ != null;
    }
    /**
     * <code>.QtrHeader qtrHeader = 1;</code>
     */
    @java.lang.Override
    public com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader getQtrHeader() {
      return qtrHeader_ == null ? com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader.getDefaultInstance() : qtrHeader_;
    }
    /**
     * <code>.QtrHeader qtrHeader = 1;</code>
     */
    private void setQtrHeader(com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader value) {
      value.getClass();
  qtrHeader_ = value;
      
      }
    /**
     * <code>.QtrHeader qtrHeader = 1;</code>
     */
    @java.lang.SuppressWarnings({"ReferenceEquality"})
    private void mergeQtrHeader(com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader value) {
      value.getClass();
  if (qtrHeader_ != null &&
          qtrHeader_ != com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader.getDefaultInstance()) {
        qtrHeader_ =
          com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader.newBuilder(qtrHeader_).mergeFrom(value).buildPartial();
      } else {
        qtrHeader_ = value;
      }
      
    }
    /**
     * <code>.QtrHeader qtrHeader = 1;</code>
     */
    private void clearQtrHeader() {  qtrHeader_ = null;
      
    }

    public static final int QTRPAYLOAD_FIELD_NUMBER = 2;
    private com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload qtrPayload_;
    /**
     * <code>.QtrPayload qtrPayload = 2;</code>
     */
    @java.lang.Override
    public boolean hasQtrPayload() {
      return qtrPayload_ != null;
    }
    /**
     * <code>.QtrPayload qtrPayload = 2;</code>
     */
    @java.lang.Override
    public com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload getQtrPayload() {
      return qtrPayload_ == null ? com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload.getDefaultInstance() : qtrPayload_;
    }
    /**
     * <code>.QtrPayload qtrPayload = 2;</code>
     */
    private void setQtrPayload(com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload value) {
      value.getClass();
  qtrPayload_ = value;
      
      }
    /**
     * <code>.QtrPayload qtrPayload = 2;</code>
     */
    @java.lang.SuppressWarnings({"ReferenceEquality"})
    private void mergeQtrPayload(com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload value) {
      value.getClass();
  if (qtrPayload_ != null &&
          qtrPayload_ != com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload.getDefaultInstance()) {
        qtrPayload_ =
          com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload.newBuilder(qtrPayload_).mergeFrom(value).buildPartial();
      } else {
        qtrPayload_ = value;
      }
      
    }
    /**
     * <code>.QtrPayload qtrPayload = 2;</code>
     */
    private void clearQtrPayload() {  qtrPayload_ = null;
      
    }

    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code QtrMessage}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage, Builder> implements
        com.qualcomm.qti.qcceventlog.EventLogger.QtrMessageOrBuilder {
      // Construct using com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>.QtrHeader qtrHeader = 1;</code>
       */
      @java.lang.Override
      public boolean hasQtrHeader() {
        return instance.hasQtrHeader();
      }
      /**
       * <code>.QtrHeader qtrHeader = 1;</code>
       */
      @java.lang.Override
      public com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader getQtrHeader() {
        return instance.getQtrHeader();
      }
      /**
       * <code>.QtrHeader qtrHeader = 1;</code>
       */
      public Builder setQtrHeader(com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader value) {
        copyOnWrite();
        instance.setQtrHeader(value);
        return this;
        }
      /**
       * <code>.QtrHeader qtrHeader = 1;</code>
       */
      public Builder setQtrHeader(
          com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader.Builder builderForValue) {
        copyOnWrite();
        instance.setQtrHeader(builderForValue.build());
        return this;
      }
      /**
       * <code>.QtrHeader qtrHeader = 1;</code>
       */
      public Builder mergeQtrHeader(com.qualcomm.qti.qcceventlog.EventLogger.QtrHeader value) {
        copyOnWrite();
        instance.mergeQtrHeader(value);
        return this;
      }
      /**
       * <code>.QtrHeader qtrHeader = 1;</code>
       */
      public Builder clearQtrHeader() {  copyOnWrite();
        instance.clearQtrHeader();
        return this;
      }

      /**
       * <code>.QtrPayload qtrPayload = 2;</code>
       */
      @java.lang.Override
      public boolean hasQtrPayload() {
        return instance.hasQtrPayload();
      }
      /**
       * <code>.QtrPayload qtrPayload = 2;</code>
       */
      @java.lang.Override
      public com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload getQtrPayload() {
        return instance.getQtrPayload();
      }
      /**
       * <code>.QtrPayload qtrPayload = 2;</code>
       */
      public Builder setQtrPayload(com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload value) {
        copyOnWrite();
        instance.setQtrPayload(value);
        return this;
        }
      /**
       * <code>.QtrPayload qtrPayload = 2;</code>
       */
      public Builder setQtrPayload(
          com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload.Builder builderForValue) {
        copyOnWrite();
        instance.setQtrPayload(builderForValue.build());
        return this;
      }
      /**
       * <code>.QtrPayload qtrPayload = 2;</code>
       */
      public Builder mergeQtrPayload(com.qualcomm.qti.qcceventlog.EventLogger.QtrPayload value) {
        copyOnWrite();
        instance.mergeQtrPayload(value);
        return this;
      }
      /**
       * <code>.QtrPayload qtrPayload = 2;</code>
       */
      public Builder clearQtrPayload() {  copyOnWrite();
        instance.clearQtrPayload();
        return this;
      }

    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "qtrHeader_",
              "qtrPayload_",
            };
            java.lang.String info =
                "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\t\u0002\t";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        // fall through
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage> parser = PARSER;
          if (parser == null) {
            synchronized (com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }


    private static final com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage DEFAULT_INSTANCE;
    static {
      QtrMessage defaultInstance = new QtrMessage();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        QtrMessage.class, defaultInstance);
    }

    public static com.qualcomm.qti.qcceventlog.EventLogger.QtrMessage getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<QtrMessage> PARSER;

    public static com.google.protobuf.Parser<QtrMessage> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }


  static {
  }

}

package com.qualcomm.qti.qcceventlog;

public final class QccsEvents {
  private QccsEvents() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  public interface qccEventPayloadsOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>int32 aioStatusCode = 1;</code>
     * @return The aioStatusCode.
     */
    int getAioStatusCode();

    /**
     * <code>int32 globalOptIn = 2;</code>
     * @return The globalOptIn.
     */
    int getGlobalOptIn();

    /**
     * <code>uint32 numberOfUploadURL = 3;</code>
     * @return The numberOfUploadURL.
     */
    int getNumberOfUploadURL();

    /**
     * <code>string isvOptInOut = 4;</code>
     * @return The isvOptInOut.
     */
    java.lang.String getIsvOptInOut();
    /**
     * <code>string isvOptInOut = 4;</code>
     * @return The bytes for isvOptInOut.
     */
    com.google.protobuf.ByteString
        getIsvOptInOutBytes();

    /**
     * <code>string outStandingStatusCode = 5;</code>
     * @return The outStandingStatusCode.
     */
    java.lang.String getOutStandingStatusCode();
    /**
     * <code>string outStandingStatusCode = 5;</code>
     * @return The bytes for outStandingStatusCode.
     */
    com.google.protobuf.ByteString
        getOutStandingStatusCodeBytes();

    /**
     * <code>string collectorStatusPayload = 6;</code>
     * @return The collectorStatusPayload.
     */
    java.lang.String getCollectorStatusPayload();
    /**
     * <code>string collectorStatusPayload = 6;</code>
     * @return The bytes for collectorStatusPayload.
     */
    com.google.protobuf.ByteString
        getCollectorStatusPayloadBytes();
  }
  /**
   * Protobuf type {@code qccEventPayloads}
   */
  public static final class qccEventPayloads extends
      com.google.protobuf.GeneratedMessageLite<
          qccEventPayloads, qccEventPayloads.Builder> implements
      qccEventPayloadsOrBuilder {
    private qccEventPayloads() {
      isvOptInOut_ = "";
      outStandingStatusCode_ = "";
      collectorStatusPayload_ = "";
    }
    public static final int AIOSTATUSCODE_FIELD_NUMBER = 1;
    private int aioStatusCode_;
    /**
     * <code>int32 aioStatusCode = 1;</code>
     * @return The aioStatusCode.
     */
    @java.lang.Override
    public int getAioStatusCode() {
      return aioStatusCode_;
    }
    /**
     * <code>int32 aioStatusCode = 1;</code>
     * @param value The aioStatusCode to set.
     */
    private void setAioStatusCode(int value) {
      
      aioStatusCode_ = value;
    }
    /**
     * <code>int32 aioStatusCode = 1;</code>
     */
    private void clearAioStatusCode() {

      aioStatusCode_ = 0;
    }

    public static final int GLOBALOPTIN_FIELD_NUMBER = 2;
    private int globalOptIn_;
    /**
     * <code>int32 globalOptIn = 2;</code>
     * @return The globalOptIn.
     */
    @java.lang.Override
    public int getGlobalOptIn() {
      return globalOptIn_;
    }
    /**
     * <code>int32 globalOptIn = 2;</code>
     * @param value The globalOptIn to set.
     */
    private void setGlobalOptIn(int value) {
      
      globalOptIn_ = value;
    }
    /**
     * <code>int32 globalOptIn = 2;</code>
     */
    private void clearGlobalOptIn() {

      globalOptIn_ = 0;
    }

    public static final int NUMBEROFUPLOADURL_FIELD_NUMBER = 3;
    private int numberOfUploadURL_;
    /**
     * <code>uint32 numberOfUploadURL = 3;</code>
     * @return The numberOfUploadURL.
     */
    @java.lang.Override
    public int getNumberOfUploadURL() {
      return numberOfUploadURL_;
    }
    /**
     * <code>uint32 numberOfUploadURL = 3;</code>
     * @param value The numberOfUploadURL to set.
     */
    private void setNumberOfUploadURL(int value) {
      
      numberOfUploadURL_ = value;
    }
    /**
     * <code>uint32 numberOfUploadURL = 3;</code>
     */
    private void clearNumberOfUploadURL() {

      numberOfUploadURL_ = 0;
    }

    public static final int ISVOPTIN_OUT_FIELD_NUMBER = 4;
    private java.lang.String isvOptInOut_;
    /**
     * <code>string isvOptInOut = 4;</code>
     * @return The isvOptInOut.
     */
    @java.lang.Override
    public java.lang.String getIsvOptInOut() {
      return isvOptInOut_;
    }
    /**
     * <code>string isvOptInOut = 4;</code>
     * @return The bytes for isvOptInOut.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getIsvOptInOutBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(isvOptInOut_);
    }
    /**
     * <code>string isvOptInOut = 4;</code>
     * @param value The isvOptInOut to set.
     */
    private void setIsvOptInOut(
        java.lang.String value) {
      java.lang.Class<?> valueClass = value.getClass();
  
      isvOptInOut_ = value;
    }
    /**
     * <code>string isvOptInOut = 4;</code>
     */
    private void clearIsvOptInOut() {

      isvOptInOut_ = getDefaultInstance().getIsvOptInOut();
    }
    /**
     * <code>string isvOptInOut = 4;</code>
     * @param value The bytes for isvOptInOut to set.
     */
    private void setIsvOptInOutBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      isvOptInOut_ = value.toStringUtf8();

    }

    public static final int OUTSTANDINGSTATUSCODE_FIELD_NUMBER = 5;
    private java.lang.String outStandingStatusCode_;
    /**
     * <code>string outStandingStatusCode = 5;</code>
     * @return The outStandingStatusCode.
     */
    @java.lang.Override
    public java.lang.String getOutStandingStatusCode() {
      return outStandingStatusCode_;
    }
    /**
     * <code>string outStandingStatusCode = 5;</code>
     * @return The bytes for outStandingStatusCode.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getOutStandingStatusCodeBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(outStandingStatusCode_);
    }
    /**
     * <code>string outStandingStatusCode = 5;</code>
     * @param value The outStandingStatusCode to set.
     */
    private void setOutStandingStatusCode(
        java.lang.String value) {
      java.lang.Class<?> valueClass = value.getClass();
  
      outStandingStatusCode_ = value;
    }
    /**
     * <code>string outStandingStatusCode = 5;</code>
     */
    private void clearOutStandingStatusCode() {

      outStandingStatusCode_ = getDefaultInstance().getOutStandingStatusCode();
    }
    /**
     * <code>string outStandingStatusCode = 5;</code>
     * @param value The bytes for outStandingStatusCode to set.
     */
    private void setOutStandingStatusCodeBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      outStandingStatusCode_ = value.toStringUtf8();

    }

    public static final int COLLECTORSTATUSPAYLOAD_FIELD_NUMBER = 6;
    private java.lang.String collectorStatusPayload_;
    /**
     * <code>string collectorStatusPayload = 6;</code>
     * @return The collectorStatusPayload.
     */
    @java.lang.Override
    public java.lang.String getCollectorStatusPayload() {
      return collectorStatusPayload_;
    }
    /**
     * <code>string collectorStatusPayload = 6;</code>
     * @return The bytes for collectorStatusPayload.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getCollectorStatusPayloadBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(collectorStatusPayload_);
    }
    /**
     * <code>string collectorStatusPayload = 6;</code>
     * @param value The collectorStatusPayload to set.
     */
    private void setCollectorStatusPayload(
        java.lang.String value) {
      java.lang.Class<?> valueClass = value.getClass();
  
      collectorStatusPayload_ = value;
    }
    /**
     * <code>string collectorStatusPayload = 6;</code>
     */
    private void clearCollectorStatusPayload() {

      collectorStatusPayload_ = getDefaultInstance().getCollectorStatusPayload();
    }
    /**
     * <code>string collectorStatusPayload = 6;</code>
     * @param value The bytes for collectorStatusPayload to set.
     */
    private void setCollectorStatusPayloadBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      collectorStatusPayload_ = value.toStringUtf8();

    }

    public static com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code qccEventPayloads}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads, Builder> implements
        com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloadsOrBuilder {
      // Construct using com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>int32 aioStatusCode = 1;</code>
       * @return The aioStatusCode.
       */
      @java.lang.Override
      public int getAioStatusCode() {
        return instance.getAioStatusCode();
      }
      /**
       * <code>int32 aioStatusCode = 1;</code>
       * @param value The aioStatusCode to set.
       * @return This builder for chaining.
       */
      public Builder setAioStatusCode(int value) {
        copyOnWrite();
        instance.setAioStatusCode(value);
        return this;
      }
      /**
       * <code>int32 aioStatusCode = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearAioStatusCode() {
        copyOnWrite();
        instance.clearAioStatusCode();
        return this;
      }
      /**
       * <code>int32 globalOptIn = 2;</code>
       * @return The globalOptIn.
       */
      @java.lang.Override
      public int getGlobalOptIn() {
        return instance.getGlobalOptIn();
      }
      /**
       * <code>int32 globalOptIn = 2;</code>
       * @param value The globalOptIn to set.
       * @return This builder for chaining.
       */
      public Builder setGlobalOptIn(int value) {
        copyOnWrite();
        instance.setGlobalOptIn(value);
        return this;
      }
      /**
       * <code>int32 globalOptIn = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearGlobalOptIn() {
        copyOnWrite();
        instance.clearGlobalOptIn();
        return this;
      }
      /**
       * <code>uint32 numberOfUploadURL = 3;</code>
       * @return The numberOfUploadURL.
       */
      @java.lang.Override
      public int getNumberOfUploadURL() {
        return instance.getNumberOfUploadURL();
      }
      /**
       * <code>uint32 numberOfUploadURL = 3;</code>
       * @param value The numberOfUploadURL to set.
       * @return This builder for chaining.
       */
      public Builder setNumberOfUploadURL(int value) {
        copyOnWrite();
        instance.setNumberOfUploadURL(value);
        return this;
      }
      /**
       * <code>uint32 numberOfUploadURL = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearNumberOfUploadURL() {
        copyOnWrite();
        instance.clearNumberOfUploadURL();
        return this;
      }
      /**
       * <code>string isvOptInOut = 4;</code>
       * @return The isvOptInOut.
       */
      @java.lang.Override
      public java.lang.String getIsvOptInOut() {
        return instance.getIsvOptInOut();
      }
      /**
       * <code>string isvOptInOut = 4;</code>
       * @return The bytes for isvOptInOut.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getIsvOptInOutBytes() {
        return instance.getIsvOptInOutBytes();
      }
      /**
       * <code>string isvOptInOut = 4;</code>
       * @param value The isvOptInOut to set.
       * @return This builder for chaining.
       */
      public Builder setIsvOptInOut(
          java.lang.String value) {
        copyOnWrite();
        instance.setIsvOptInOut(value);
        return this;
      }
      /**
       * <code>string isvOptInOut = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearIsvOptInOut() {
        copyOnWrite();
        instance.clearIsvOptInOut();
        return this;
      }
      /**
       * <code>string isvOptInOut = 4;</code>
       * @param value The bytes for isvOptInOut to set.
       * @return This builder for chaining.
       */
      public Builder setIsvOptInOutBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setIsvOptInOutBytes(value);
        return this;
      }
      /**
       * <code>string outStandingStatusCode = 5;</code>
       * @return The outStandingStatusCode.
       */
      @java.lang.Override
      public java.lang.String getOutStandingStatusCode() {
        return instance.getOutStandingStatusCode();
      }
      /**
       * <code>string outStandingStatusCode = 5;</code>
       * @return The bytes for outStandingStatusCode.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getOutStandingStatusCodeBytes() {
        return instance.getOutStandingStatusCodeBytes();
      }
      /**
       * <code>string outStandingStatusCode = 5;</code>
       * @param value The outStandingStatusCode to set.
       * @return This builder for chaining.
       */
      public Builder setOutStandingStatusCode(
          java.lang.String value) {
        copyOnWrite();
        instance.setOutStandingStatusCode(value);
        return this;
      }
      /**
       * <code>string outStandingStatusCode = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearOutStandingStatusCode() {
        copyOnWrite();
        instance.clearOutStandingStatusCode();
        return this;
      }
      /**
       * <code>string outStandingStatusCode = 5;</code>
       * @param value The bytes for outStandingStatusCode to set.
       * @return This builder for chaining.
       */
      public Builder setOutStandingStatusCodeBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setOutStandingStatusCodeBytes(value);
        return this;
      }
      /**
       * <code>string collectorStatusPayload = 6;</code>
       * @return The collectorStatusPayload.
       */
      @java.lang.Override
      public java.lang.String getCollectorStatusPayload() {
        return instance.getCollectorStatusPayload();
      }
      /**
       * <code>string collectorStatusPayload = 6;</code>
       * @return The bytes for collectorStatusPayload.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getCollectorStatusPayloadBytes() {
        return instance.getCollectorStatusPayloadBytes();
      }
      /**
       * <code>string collectorStatusPayload = 6;</code>
       * @param value The collectorStatusPayload to set.
       * @return This builder for chaining.
       */
      public Builder setCollectorStatusPayload(
          java.lang.String value) {
        copyOnWrite();
        instance.setCollectorStatusPayload(value);
        return this;
      }
      /**
       * <code>string collectorStatusPayload = 6;</code>
       * @return This builder for chaining.
       */
      public Builder clearCollectorStatusPayload() {
        copyOnWrite();
        instance.clearCollectorStatusPayload();
        return this;
      }
      /**
       * <code>string collectorStatusPayload = 6;</code>
       * @param value The bytes for collectorStatusPayload to set.
       * @return This builder for chaining.
       */
      public Builder setCollectorStatusPayloadBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setCollectorStatusPayloadBytes(value);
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
          return new com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "aioStatusCode_",
              "globalOptIn_",
              "numberOfUploadURL_",
              "isvOptInOut_",
              "outStandingStatusCode_",
              "collectorStatusPayload_",
            };
            java.lang.String info =
                "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0000\u0000\u0001\u0004\u0002" +
                "\u0004\u0003\u000b\u0004\u0208\u0005\u0208\u0006\u0208";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads> parser = PARSER;
          if (parser == null) {
            synchronized (com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads>(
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


    private static final com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads DEFAULT_INSTANCE;
    static {
      qccEventPayloads defaultInstance = new qccEventPayloads();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        qccEventPayloads.class, defaultInstance);
    }

    public static com.qualcomm.qti.qcceventlog.QccsEvents.qccEventPayloads getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<qccEventPayloads> PARSER;

    public static com.google.protobuf.Parser<qccEventPayloads> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
}

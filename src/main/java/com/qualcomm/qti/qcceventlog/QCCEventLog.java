/*
 * Packs a module name, an event name, an event type and a small byte payload into a protobuf
 * message, and writes it to the Android event log as native-order ints under one fixed tag. The
 * names reach the event only as 30-bit hashes, with bit 30 marking debug builds. sendEvent builds
 * the message, serializes it and zero-pads it to a multiple of four bytes. The isDebugBuild flag
 * is the only mutable state, and it changes every later hash.
 */
package com.qualcomm.qti.qcceventlog;

import android.util.EventLog;
import android.util.Log;

import com.google.protobuf.ByteString;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ReadOnlyBufferException;

public final class QCCEventLog {
    private static final String LOG_TAG = "QCCEventLogger";
    private static final int MAX_PAYLOAD_SIZE = 32;
    private static final int EventLog_Tag = 1000004;
    /**
     * These are the 32-bit FNV offset basis and prime, applied by generateHash in
     * xor-then-multiply order.
     */
    static final long OFFSET_BASIS = 2166136261L;
    static final long FNV_PRIME = 16777619L;
    /**
     * Bit 30: the mask minus one keeps bits 0 to 29, so hashes are never negative as ints.
     */
    static final long SPC_ENGG_MODE_MASK = 1<<30;
    static final int SIZE_OF_INT = 4;
    static boolean isDebugBuild = false;
    public enum LogType { Info, Warning, Error, Trace, Debug, Fatal }

    /**
     * Hashes the first size UTF-16 chars of msg, so size above msg.length() makes charAt throw.
     * The long product wraps at 64 bits, but only the low 30 bits survive the mask.
     */
    private static int generateHash(String msg, int size) {
        long hash = OFFSET_BASIS;
        for (int i = 0; i < size; i++)
            hash = (hash ^ msg.charAt(i)) * FNV_PRIME;
        if(isDebugBuild) //Set upper bit for debug mode to distinguish from production logs
            hash = ((hash & ((SPC_ENGG_MODE_MASK-1)))|SPC_ENGG_MODE_MASK);
        else
            hash = hash & ((SPC_ENGG_MODE_MASK-1));

        return (int)hash;
    }

    public static void sendEvent(String module, String eventId, EventLogger.EventType eventType, final ByteBuffer data) {
        EventLogger.QtrHeader.Builder header = EventLogger.QtrHeader.newBuilder();
        EventLogger.QtrPayload.Builder payload = EventLogger.QtrPayload.newBuilder();
        EventLogger.QtrMessage.Builder message = EventLogger.QtrMessage.newBuilder();
        int capacity = data.remaining();
        // Oversized payloads are truncated, not rejected; 40 remaining bytes give a 32-byte
        // payload and payloadLen 32.
        if (capacity > MAX_PAYLOAD_SIZE) {
            capacity = MAX_PAYLOAD_SIZE;
            Log.e(LOG_TAG, "Payload size exceeds max limit. Truncating it to "+capacity+" bytes");
        }
        Log.i(LOG_TAG, "Logging from Module " + module + ", eventId "+ eventId +", type " + eventType + ", payloadSize "+ capacity);

        header.setModule(generateHash(module, module.length()));
        header.setEvent(generateHash(eventId, eventId.length()));
        header.setType(eventType);
        header.setPayloadLen(capacity);
        // Copies capacity bytes from the caller's buffer at its current position and advances that
        // position.
        payload.setPayload(ByteString.copyFrom(data, capacity));
        message.setQtrHeader(header.build());
        message.setQtrPayload(payload.build());
        EventLogger.QtrMessage msg = message.build();

        try {
            int packet_size = msg.toByteArray().length;
            int padding = 0;
            // Pads to whole ints; a 37-byte message gets 3 zero bytes, giving 40 bytes read as 10
            // ints.
            if(packet_size%SIZE_OF_INT != 0)
                padding = (SIZE_OF_INT-(packet_size%SIZE_OF_INT));

            ByteBuffer buffer = ByteBuffer.allocate(packet_size + padding);
            buffer.put(msg.toByteArray());
            if (padding != 0) {
                byte null_byte = 0;
                for (int i = 0; i < padding; i ++)
                    buffer.put(null_byte);
            }

            ((Buffer) buffer).rewind();
            // The rewind above lets getInt start at byte 0, and native order makes the int values
            // depend on device endianness.
            buffer.order(ByteOrder.nativeOrder());

            int cnt = 0;
            int buffer_cap = buffer.limit();
            int array_length = buffer_cap/SIZE_OF_INT;
            Integer eventArray[] = new Integer[array_length];
            while (cnt < array_length)
                eventArray[cnt++] = buffer.getInt();

            // The cast passes the array as the varargs list rather than as one element.
            EventLog.writeEvent(EventLog_Tag, (Object[]) eventArray);
        } catch(IndexOutOfBoundsException e) {
            // On any of these exceptions no event is written and only a stack trace is printed.
            e.printStackTrace();
        } catch(BufferUnderflowException e) {
            e.printStackTrace();
        } catch(ReadOnlyBufferException e) {
            e.printStackTrace();
        }
    }

    /**
     * These strings are meant as eventId values and reach the event only as hashes.
     */
    public static final String QCC_START_APP = "QCCAppStart";
    public static final String QCC_SRV_ENABLE = "SrvEnable";
    public static final String QCC_SRV_DISABLE = "SrvDisable";
    public static final String QCC_AIO_DLSTATUS = "AIODLStatus";
    public static final String QCC_AIO_REGISTRATION_START = "AIORegistrationStart";
    public static final String QCC_AIO_GLOBAL_OPTIN = "GlobalOptIn";
    public static final String QCC_AIO_GLOBAL_OPTOUT = "GlobalOptOut";
    public static final String QCC_AIO_ISV_OPTIN = "ISVOptIn";
    public static final String QCC_AIO_ISV_OPTOUT = "ISVOptOut";
    public static final String QCC_AIO_ULUPLOAD_SERVER_URL = "AIOULUploadServerURL";
    public static final String QCC_AIO_ULOUTSTANDING_STATUS = "AIOULOutstandingStatus";
    public static final String QCC_AIO_ULSUCCESSFULL_UPLOADS = "AIOULSuccessfulUploads ";
    public static final String QCC_AIO_FILEDLSESSION_START = "AIOFileDLSessionStart";
    public static final String QCC_AIO_SESSION_END = "AIOSessionEnd";
    public static final String QCC_FILEDLSESSION_START = "FileDeliverySessionStart";
    public static final String QCC_TEST_FILE_PATH = "/data/misc/qcc/qtrmessage.dat";
    public static final String QTI_QCC_SYSTEM = "qti.qcc.system";
}

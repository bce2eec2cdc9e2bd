/*
 * Declares a license-management interface that is called across an object-invocation boundary,
 * with its operation IDs, option and field bitmasks, and error codes. MinkObject receives a
 * generic invoke call (an operation ID plus arrays of input and output byte buffers), decodes the
 * inputs, calls a local IPFM implementation and encodes the results back into the output slots.
 * Proxy does the reverse for callers: it packs each method's arguments into those same slots,
 * invokes the wrapped object and unpacks the replies. Both sides must agree on the operation
 * numbering and slot layout: scalars travel as little-endian 4- or 8-byte arrays, boSizes carries
 * the caller's requested size for each output, and single-element arrays act as out-parameters.
 */
package com.qualcomm.qti.mink;

import com.qualcomm.qti.qms.api.mink.IMinkObject;
import com.qualcomm.qti.qms.api.mink.JMinkObject;
import com.qualcomm.qti.qms.api.mink.MinkProxy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * @addtogroup comqualcommqtiminkCPIPFM
 * @{
 */

/**
 * IPFM ENUMERATIONS
 *
 **/
public interface IPFM
{
    /* PFM OPERATIONS */
    public static final int IPFM_OP_InstallLicense = 0;
    public static final int IPFM_OP_CheckInstalledLicense = 1;
    public static final int IPFM_OP_GetInstalledLicenseInfo = 2;
    public static final int IPFM_OP_CheckLicenseBuffer = 3;
    public static final int IPFM_OP_CheckSecured = 4;
    public static final int IPFM_OP_GetAllInstalledFeatureIDs = 5;
    public static final int IPFM_OP_GetAllInstalledSerialNumbers = 6;
    public static final int IPFM_OP_CheckFeatureIds = 7;
    public static final int IPFM_OP_CheckFIDAndGetAllSerialNums = 8;
    public static final int IPFM_OP_SetOptions = 9;
    public static final int IPFM_OP_RemoveLicense = 10;
    public static final int IPFM_OP_RemoveLicenseExpired = 11;
    public static final int IPFM_OP_GetLicenseCertPFM = 12;
    /**
     * Operation IDs run from 0 to 13 and select the case in MinkObject.invoke; any other ID
     * reaches the default case and throws code 2, so a new operation needs a matching case there
     * and a Proxy method that sends the same ID.
     */
    public static final int IPFM_OP_getFeatureConfig = 13;

    /**
     * IPFM CHECKINSTALLEDLICENSE FIELDS
     **/
    public static final long IPFM_LICENSE_HAS_OEMID = (1<<0);
    public static final long IPFM_LICENSE_HAS_HWVERSION = (1<<1);
    public static final long IPFM_LICENSE_HAS_DEVICEID = (1<<2);
    public static final long IPFM_LICENSE_HAS_PKHASH = (1<<3);
    public static final long IPFM_LICENSE_HAS_LICENSEEHASH = (1<<4);
    public static final long IPFM_LICENSE_HAS_VALIDTIME = (1<<5);
    /**
     * The HAS flags take bits 0 to 6, so any combination of them fits below 128; the int shift is
     * widened to long only after it is computed, which stays correct for shifts below 31.
     */
    public static final long IPFM_LICENSE_HAS_PRODUCTID = (1<<6);

    /**
     * IPFM SETOPTIONS FLAGS bitmask
     **/
    public static final long IPFM_OPT_NO_OEMID_CHECK = (1<<0);
    public static final long IPFM_OPT_NO_HWVERSION_CHECK = (1<<1);
    public static final long IPFM_OPT_NO_FEATUREID_CHECK = (1<<2);
    public static final long IPFM_OPT_NO_TIME_CHECK = (1<<3);
    /**
     * The option flags are not listed in bit order (bit 6 appears before bit 5, and bit 4 is
     * declared last), but the twelve flags use each bit from 0 to 11 exactly once; a new flag at
     * bit 31 or above would need 1L because an int 1<<31 is negative and 1<<32 wraps back to 1.
     */
    public static final long IPFM_OPT_USAGE_ENCRYPT = (1<<6);
    public static final long IPFM_OPT_SELECT_TEST_ROOT = (1<<5);
    public static final long IPFM_OPT_NO_PKHASH_CHECK = (1<<7);
    public static final long IPFM_OPT_NO_DEVICE_ID_CHECK = (1<<8);
    public static final long IPFM_OPT_TRUST_INSECURE_CLK = (1<<10);
    /**
     * Options combine by OR; for example IPFM_OPT_NO_OEMID_CHECK | IPFM_OPT_NO_TIME_CHECK is 1 | 8
     * = 9, which SetOptions sends as a single 64-bit value.
     */
    public static final long IPFM_OPT_NO_START_LICENSE_DATE_CHECK = (1<<9);
    public static final long IPFM_OPT_NO_PRODUCTID_CHECK = (1<<11);
    public static final long IPFM_OPT_CLOCK_NOT_SET_OK = (1<<4);

    /* IPFM specific errors */
    public static final int IPFM_ERROR_NOMEM=10;
    public static final int IPFM_ERROR_INVALID_PFM_EXTENSION=11;
    public static final int IPFM_ERROR_CBOR_ENCODE_ERR=12;
    public static final int IPFM_ERROR_CERT_PKHASH=13;
    public static final int IPFM_ERROR_INVALID_CERT=14;
    public static final int IPFM_ERROR_CERT_FEATUREID=15;
    public static final int IPFM_ERROR_CERT_EXPIRED=16;
    public static final int IPFM_ERROR_CERT_OEM=17;
    public static final int IPFM_ERROR_CERT_HWVERSION=18;
    public static final int IPFM_ERROR_CERT_LICENSEE_HASH=19;
    public static final int IPFM_ERROR_PFMFILER_FAILED=20;
    public static final int IPFM_ERROR_HASH_GENERATION=21;
    public static final int IPFM_ERROR_CERT_NOT_TRUSTED=22;
    public static final int IPFM_ERROR_CERT_GENERAL_ERR=23;
    public static final int IPFM_ERROR_CBOR_DECODE_ERR=24;
    public static final int IPFM_ERROR_CBOR_DECODE_DATATYPE_ERR=25;
    public static final int IPFM_ERROR_PFMFILER_FILE_REMOVE_FAILED=26;
    public static final int IPFM_ERROR_PFMCACHE_REMOVE_FAILED=27;
    public static final int IPFM_ERROR_RPMB_ERR=28;
    public static final int IPFM_ERROR_FILE_NOT_FOUND=29;
    public static final int IPFM_ERROR_PFMFILER_GETFILECONTENTS_FAILED=30;
    public static final int IPFM_ERROR_LICENSE_TOO_BIG=31;
    public static final int IPFM_ERROR_PRIVILEGE_ERR=32;
    public static final int IPFM_ERROR_LICENSE_STORE_FULL=33;
    public static final int IPFM_ERROR_CERT_FIELD_TOO_BIG=34;
    public static final int IPFM_ERROR_INVALID_CURRENT_TIME=35;
    public static final int IPFM_ERROR_FID_LIST_TRUNCATED=36;
    public static final int IPFM_ERROR_BLOB_ENCAP_FAILED=37;
    public static final int IPFM_ERROR_BLOB_DECAP_FAILED=38;
    public static final int IPFM_ERROR_CERT_DEVICEID=39;
    public static final int IPFM_ERROR_SFS_ERR=40;
    public static final int IPFM_ERROR_CERT_NOTYETVALID=41;
    public static final int IPFM_ERROR_OPTS_NOT_SUPPORTED=42;
    public static final int IPFM_ERROR_OVERFLOW=43;
    public static final int IPFM_ERROR_CERT_RESERVE2=44;
    public static final int IPFM_ERROR_CERT_PRODUCTID=45;
    public static final int IPFM_ERROR_CERT_LEAF_IS_CA=46;
    /**
     * The IPFM-specific error values are consecutive from 10 to 47; MinkObject.invoke itself
     * throws only -92 and 2, so neither collides with this range.
     */
    public static final int IPFM_ERROR_NO_FEATURE_CONFIG=47;

    /**
     * Input byte arrays are passed as given; each byte[][] output receives its result in element
     * 0, and the paired _len is the largest number of bytes the caller wants back;
     * LicenseRestrictions_ptr[0] receives a 64-bit value when the array is non-null.
     */
    void InstallLicense( byte[] PFMLicense,
                         byte[][] LicenseSerialNumber,
                         int LicenseSerialNumber_len,
                         byte[][] FeatureIDsCBOR,
                         int FeatureIDsCBOR_len,
                         long[] LicenseRestrictions_ptr) throws IMinkObject.InvokeException;

    /**
     * FeatureID crosses the boundary as a 4-byte little-endian int; the serial number comes back
     * in LicenseSerialNumber[0], capped at LicenseSerialNumber_len bytes by Proxy.
     */
    void CheckInstalledLicense( int FeatureID,
                                byte[] LicenseeHash,
                                byte[][] LicenseSerialNumber,
                                int LicenseSerialNumber_len) throws IMinkObject.InvokeException;

    void GetInstalledLicenseInfo( byte[] LicenseSerialNumber,
                                  byte[][] LicenseInfoCBOR,
                                  int LicenseInfoCBOR_len) throws IMinkObject.InvokeException;

    /**
     * Takes the license bytes, a feature ID and a hash as three separate inputs, and returns one
     * variable-length result in LicenseBufferCBOR[0].
     */
    void CheckLicenseBuffer( byte[] PFMLicense,
                             int FeatureID,
                             byte[] LicenseeHash,
                             byte[][] LicenseBufferCBOR,
                             int LicenseBufferCBOR_len) throws IMinkObject.InvokeException;

    void CheckSecured( byte[] SecuredRequest,
                       byte[][] SecuredResponse,
                       int SecuredResponse_len) throws IMinkObject.InvokeException;

    /**
     * Takes no inputs, so the only thing sent is the requested output size FeatureIDsCBOR_len.
     */
    void GetAllInstalledFeatureIDs( byte[][] FeatureIDsCBOR,
                                    int FeatureIDsCBOR_len ) throws IMinkObject.InvokeException;

    void GetAllInstalledSerialNumbers( byte[][] SerialNumbersCBOR,
                                       int SerialNumbersCBOR_len) throws IMinkObject.InvokeException;

    void CheckFeatureIds( byte[] RequestCBOR,
                          byte[][] ResponseCBOR,
                          int ResponseCBOR_len) throws IMinkObject.InvokeException;

    void CheckFIDAndGetAllSerialNums( byte[] RequestCBOR,
                                      byte[][] SerialNumAndLicRestrictionCBOR,
                                      int SerialNumAndLicRestrictionCBOR_len) throws IMinkObject.InvokeException;

    /**
     * The whole option mask is sent as one 8-byte little-endian value; no output is returned.
     */
    void SetOptions(long uOpts) throws IMinkObject.InvokeException;

    void RemoveLicense(byte[] LicenseSerialNumber) throws IMinkObject.InvokeException;

    void GetLicenseCertPFM(byte[] LicenseSerialNumber,
                           byte[][] PFMLicense,
                           int PFMLicense_len) throws IMinkObject.InvokeException;

    /**
     * Carries no inputs and no outputs; only the operation ID is sent.
     */
    void RemoveLicenseExpired() throws IMinkObject.InvokeException;

    /**
     * The result is a single int written to FeatureConfig_ptr[0]; it always crosses as exactly 4
     * bytes.
     */
    void getFeatureConfig(int[] FeatureConfig_ptr) throws IMinkObject.InvokeException;


    /**
     * Server-side adapter: invoke turns an operation ID and raw byte buffers into a typed call on
     * mObj, and fills the output buffers from the out-parameters that call populated.
     */
    public static class MinkObject extends JMinkObject
    {
        /**
         * The local implementation every call is forwarded to; it becomes null once the reference
         * count reaches zero, after which invoke rejects every call.
         */
        protected IPFM mObj;
        public MinkObject(IPFM obj) { mObj = obj; }
        public void retain() { super.retain(); }

        /**
         * After the base release, the reference to the implementation is dropped when the
         * inherited count mRefs reads zero, so a released adapter does not keep the implementation
         * reachable.
         */
        public void release()
        {
            super.release();
            if (mRefs.get() == 0)
                mObj = null;
        }

        /**
         * Reports true both after the final release and when the adapter was built with a null
         * implementation.
         */
        public boolean isNull()
        {
            return (mObj == null);
        }

        /**
         * bi holds one input buffer per argument in declaration order, boSizes the caller's
         * requested size for each output, and bo receives one output buffer per slot; oi and oo
         * are not read or written by any case.
         */
        public void invoke(int methodID,
            byte[][] bi, int boSizes[],
            byte[][] bo, IMinkObject[] oi, IMinkObject[] oo
            ) throws IMinkObject.InvokeException
        {
            // The released check comes first, so a call on a dropped implementation fails with
            // code -92 before any buffer is touched.
            if (isNull()) throw new IMinkObject.InvokeException(-92);
            // Each case returns after writing its outputs; a failed size check uses break, which
            // leaves the switch without calling the implementation and without writing bo or
            // throwing, so only unknown IDs reach default.
            switch (methodID)
            {
            // InstallLicense
            case IPFM_OP_InstallLicense:
            {
                // The third output slot carries a long, so its requested size must be exactly 8;
                // Proxy.InstallLicense always sends 8 there.
                if (boSizes[2] != 8)
                    break;
                // getting the inputs ready
                byte[] PFMLicense = ByteBuffer.wrap(bi[0]).order(ByteOrder.LITTLE_ENDIAN).array();
                // A one-element array serves as an out-parameter: the implementation stores its
                // result in element 0, which is copied into bo below.
                byte[][] LicenseSerialNumber = new byte[1][];
                // The requested size is passed through to the implementation; the cast has no
                // effect because boSizes is already int.
                int LicenseSerialNumber_len = (int)boSizes[0];
                byte[][] FeatureIDsCBOR = new byte[1][];
                int FeatureIDsCBOR_len = (int)boSizes[1];
                long[] LicenseRestrictions_ptr = new long[1];

                // invoking the local implementation
                mObj.InstallLicense(PFMLicense, LicenseSerialNumber, LicenseSerialNumber_len, FeatureIDsCBOR, FeatureIDsCBOR_len, LicenseRestrictions_ptr);

                // forwarding the output
                bo[0] = LicenseSerialNumber[0];
                bo[1] = FeatureIDsCBOR[0];
                // The restriction value is encoded little-endian into 8 bytes; for example 0x10
                // becomes 10 00 00 00 00 00 00 00, which Proxy reads back with getLong.
                bo[2] = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(LicenseRestrictions_ptr[0]).array();
                return;
            }
            // CheckInstalledLicense
            case IPFM_OP_CheckInstalledLicense:
            {
                // The feature ID must arrive as exactly 4 bytes, as Proxy.CheckInstalledLicense
                // encodes it, before getInt reads it.
                if (bi[0].length != 4)
                    break;
                // getting the inputs ready
                int FeatureID = ByteBuffer.wrap(bi[0]).order(ByteOrder.LITTLE_ENDIAN).getInt();
                // array() on a wrapped buffer returns the wrapped array itself, so the
                // implementation receives bi[1] as sent; the byte-order setting has no effect on
                // raw arrays.
                byte[] LicenseeHash = ByteBuffer.wrap(bi[1]).order(ByteOrder.LITTLE_ENDIAN).array();
                byte[][] LicenseSerialNumber = new byte[1][];
                // The implementation receives the caller's size limit and may return fewer or more
                // bytes; Proxy trims the reply to this limit.
                int LicenseSerialNumber_len = (int)boSizes[0];

                // invoking the local implementation
                mObj.CheckInstalledLicense(FeatureID, LicenseeHash, LicenseSerialNumber, LicenseSerialNumber_len);

                // forwarding the output
                bo[0] = LicenseSerialNumber[0];
                return;
            }
            // GetInstalledLicenseInfo
            case IPFM_OP_GetInstalledLicenseInfo:
            {
                // getting the inputs ready
                byte[] LicenseSerialNumber = ByteBuffer.wrap(bi[0]).order(ByteOrder.LITTLE_ENDIAN).array();
                byte[][] LicenseInfoCBOR = new byte[1][];
                // Only the limit is forwarded; the implementation allocates the result array
                // itself.
                int LicenseInfoCBOR_len = (int)boSizes[0];

                // invoking the local implementation
                mObj.GetInstalledLicenseInfo(LicenseSerialNumber, LicenseInfoCBOR, LicenseInfoCBOR_len);

                // forwarding the output
                bo[0] = LicenseInfoCBOR[0];
                return;
            }
            // CheckLicenseBuffer
            case IPFM_OP_CheckLicenseBuffer:
            {
                // In this operation the feature ID is the second input, so it is bi[1] whose
                // length must be 4.
                if (bi[1].length != 4)
                    break;
                // getting the inputs ready
                byte[] PFMLicense = ByteBuffer.wrap(bi[0]).order(ByteOrder.LITTLE_ENDIAN).array();
                // Little-endian decoding reverses the byte order; for example the bytes 04 03 02
                // 01 decode to 0x01020304.
                int FeatureID = ByteBuffer.wrap(bi[1]).order(ByteOrder.LITTLE_ENDIAN).getInt();
                byte[] LicenseeHash = ByteBuffer.wrap(bi[2]).order(ByteOrder.LITTLE_ENDIAN).array();
                byte[][] LicenseBufferCBOR = new byte[1][];
                // Same pattern as the other operations: one-slot out-array plus the caller's size
                // limit from boSizes[0].
                int LicenseBufferCBOR_len = (int)boSizes[0];

                // invoking the local implementation
                mObj.CheckLicenseBuffer(PFMLicense, FeatureID, LicenseeHash, LicenseBufferCBOR, LicenseBufferCBOR_len);

                // forwarding the output
                bo[0] = LicenseBufferCBOR[0];
                return;
            }
            // CheckSecured
            case IPFM_OP_CheckSecured:
            {
                // getting the inputs ready
                byte[] SecuredRequest = ByteBuffer.wrap(bi[0]).order(ByteOrder.LITTLE_ENDIAN).array();
                byte[][] SecuredResponse = new byte[1][];
                // The response size limit comes from the caller through boSizes[0].
                int SecuredResponse_len = (int)boSizes[0];

                // invoking the local implementation
                mObj.CheckSecured(SecuredRequest, SecuredResponse, SecuredResponse_len);

                // forwarding the output
                bo[0] = SecuredResponse[0];
                return;
            }
            // GetAllInstalledFeatureIDs
            case IPFM_OP_GetAllInstalledFeatureIDs:
            {
                // getting the inputs ready
                byte[][] FeatureIDsCBOR = new byte[1][];
                // This operation has no inputs, so bi is not read; only the output limit is taken
                // from boSizes.
                int FeatureIDsCBOR_len = (int)boSizes[0];

                // invoking the local implementation
                mObj.GetAllInstalledFeatureIDs(FeatureIDsCBOR, FeatureIDsCBOR_len);

                // forwarding the output
                bo[0] = FeatureIDsCBOR[0];
                return;
            }
            // GetAllInstalledSerialNumbers
            case IPFM_OP_GetAllInstalledSerialNumbers:
            {
                // getting the inputs ready
                byte[][] SerialNumbersCBOR = new byte[1][];
                // As with the feature ID list, no input is read and the caller's limit is
                // forwarded.
                int SerialNumbersCBOR_len = (int)boSizes[0];

                // invoking the local implementation
                mObj.GetAllInstalledSerialNumbers(SerialNumbersCBOR, SerialNumbersCBOR_len);

                // forwarding the output
                bo[0] = SerialNumbersCBOR[0];
                return;
            }
            // CheckFeatureIds
            case IPFM_OP_CheckFeatureIds:
            {
                // getting the inputs ready
                byte[] RequestCBOR = ByteBuffer.wrap(bi[0]).order(ByteOrder.LITTLE_ENDIAN).array();
                byte[][] ResponseCBOR = new byte[1][];
                // The request bytes are passed unchanged, and the reply is limited by the size in
                // boSizes[0].
                int ResponseCBOR_len = (int)boSizes[0];

                // invoking the local implementation
                mObj.CheckFeatureIds(RequestCBOR, ResponseCBOR, ResponseCBOR_len);

                // forwarding the output
                bo[0] = ResponseCBOR[0];
                return;
            }
            // CheckFIDAndGetAllSerialNums
            case IPFM_OP_CheckFIDAndGetAllSerialNums:
            {
                // getting the inputs ready
                byte[] RequestCBOR = ByteBuffer.wrap(bi[0]).order(ByteOrder.LITTLE_ENDIAN).array();
                byte[][] SerialNumAndLicRestrictionCBOR = new byte[1][];
                // The implementation writes one combined reply into element 0, bounded by this
                // limit.
                int SerialNumAndLicRestrictionCBOR_len = (int)boSizes[0];

                // invoking the local implementation
                mObj.CheckFIDAndGetAllSerialNums(RequestCBOR, SerialNumAndLicRestrictionCBOR, SerialNumAndLicRestrictionCBOR_len);

                // forwarding the output
                bo[0] = SerialNumAndLicRestrictionCBOR[0];
                return;
            }
            // SetOptions
            case IPFM_OP_SetOptions:
            {
                // The option mask must be exactly 8 bytes; Proxy.SetOptions encodes it with
                // putLong, so any other length is rejected by break.
                if (bi[0].length != 8)
                    break;
                // getting the inputs ready
                long uOpts = ByteBuffer.wrap(bi[0]).order(ByteOrder.LITTLE_ENDIAN).getLong();

                // invoking the local implementation
                mObj.SetOptions(uOpts);
                // SetOptions produces no output, so bo is left untouched.
                return;
            }
            // RemoveLicense
            case IPFM_OP_RemoveLicense:
            {
                // getting the inputs ready
                byte[] LicenseSerialNumber = ByteBuffer.wrap(bi[0]).order(ByteOrder.LITTLE_ENDIAN).array();

                // invoking the local implementation
                mObj.RemoveLicense(LicenseSerialNumber);
                // Removal returns nothing; success is signalled only by the absence of an
                // exception.
                return;
            }
            // RemoveLicenseExpired
            case IPFM_OP_RemoveLicenseExpired:
            {
                // invoking the local implementation
                mObj.RemoveLicenseExpired();
                // No buffers are read or written; only the implementation call happens.
                return;
            }
            // GetLicenseCertPFM
            case IPFM_OP_GetLicenseCertPFM:
            {
                // getting the inputs ready
                byte[] LicenseSerialNumber = ByteBuffer.wrap(bi[0]).order(ByteOrder.LITTLE_ENDIAN).array();
                byte[][] PFMLicense = new byte[1][];
                // The license copy returned is bounded by the caller's requested size.
                int PFMLicense_len = (int)boSizes[0];

                // invoking the local implementation
                mObj.GetLicenseCertPFM(LicenseSerialNumber, PFMLicense, PFMLicense_len);

                // forwarding the output
                bo[0] = PFMLicense[0];
                return;
            }
            // getFeatureConfig
            case IPFM_OP_getFeatureConfig:
            {
                // The single int output needs a 4-byte slot; Proxy.getFeatureConfig always
                // requests 4.
                if (boSizes[0] != 4)
                    break;
                // getting the inputs ready
                int[] FeatureConfig_ptr = new int[1];

                // invoking the local implementation
                mObj.getFeatureConfig(FeatureConfig_ptr);

                // forwarding the output
                bo[0] = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(FeatureConfig_ptr[0]).array();
                // The int is written little-endian into a fresh 4-byte array, for example 7
                // becomes 07 00 00 00.
                return;
            }
            default:
                // Any operation ID outside 0 to 13 is rejected with code 2.
                throw new IMinkObject.InvokeException(2);
            }
        }
    }

    /**
     * Client-side stub: each method builds the bi, bo and boSizes arrays for its operation, calls
     * invoke on the inherited minkObject, then copies results into the caller's out-arrays; the
     * slot layout must match the corresponding case in MinkObject.invoke.
     */
    public static class Proxy extends MinkProxy implements IPFM
    {
        public Proxy(IMinkObject o) { super(o); }
        /**
         * The _val suffix marks inputs sent as-is and _ptr marks one-element arrays that receive
         * outputs.
         */
        public void InstallLicense( byte[] PFMLicense_val,
                                    byte[][] LicenseSerialNumber_ptr,
                                    int LicenseSerialNumber_len,
                                    byte[][] FeatureIDsCBOR_ptr,
                                    int FeatureIDsCBOR_len,
                                    long[] LicenseRestrictions_ptr) throws IMinkObject.InvokeException
        {
            // One input (the license bytes) and three outputs: serial number, feature ID bytes and
            // the 8-byte restriction value.
            byte[][] bi = new byte[1][];
            byte[][] bo = new byte[3][];
            int[] boSizes = new int[3];

            // marshaling the arguments
            bi[0] = PFMLicense_val;
            boSizes[0] = LicenseSerialNumber_len;
            boSizes[1] = FeatureIDsCBOR_len;
            // The fixed size 8 matches the exact-size check on the receiving side; any other value
            // would make it skip the call.
            boSizes[2] = 8;

            // Invoking the object
            minkObject.invoke(IPFM_OP_InstallLicense, bi, boSizes, bo, null, null);

            // Unmarshalling the outputs
            if (LicenseSerialNumber_ptr != null)
            {
                // The reply is truncated to what the caller asked for; for example a 40-byte reply
                // with LicenseSerialNumber_len 32 yields 32 bytes, while a 16-byte reply yields
                // all 16.
                int LicenseSerialNumber_lenout = Math.min(bo[0].length, LicenseSerialNumber_len);
                // A new array of the trimmed length is allocated, so the caller never holds bo[0]
                // itself.
                LicenseSerialNumber_ptr[0] = new byte[LicenseSerialNumber_lenout];
                System.arraycopy(bo[0], 0, LicenseSerialNumber_ptr[0], 0, LicenseSerialNumber_lenout);
            }
            // A null out-array skips copying, letting the caller ignore that output.
            if (FeatureIDsCBOR_ptr != null)
            {
                int FeatureIDsCBOR_lenout = Math.min(bo[1].length, FeatureIDsCBOR_len);
                FeatureIDsCBOR_ptr[0] = new byte[FeatureIDsCBOR_lenout];
                System.arraycopy(bo[1], 0, FeatureIDsCBOR_ptr[0], 0, FeatureIDsCBOR_lenout);
            }
            // getLong reads the first 8 bytes of the reply in little-endian order, reversing the
            // encoding done by MinkObject.
            ByteBuffer bundleOut = ByteBuffer.wrap(bo[2]).order(ByteOrder.LITTLE_ENDIAN);
            if (LicenseRestrictions_ptr != null)
                LicenseRestrictions_ptr[0] = bundleOut.getLong();
        }
        /**
         * The feature ID is encoded as 4 little-endian bytes in slot 0 and the hash sent as slot
         * 1, matching the receiving side's check on slot 0's length.
         */
        public void CheckInstalledLicense( int FeatureID_val,
                                           byte[] LicenseeHash_val,
                                           byte[][] LicenseSerialNumber_ptr,
                                           int LicenseSerialNumber_len) throws IMinkObject.InvokeException
        {
            // Two inputs and one output; the array sizes must match what the receiving case
            // indexes.
            byte[][] bi = new byte[2][];
            byte[][] bo = new byte[1][];
            int[] boSizes = new int[1];

            // marshaling the arguments
            bi[0] = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(FeatureID_val).array();
            bi[1] = LicenseeHash_val;
            // The size limit is both sent to the receiver and reused below to trim the reply.
            boSizes[0] = LicenseSerialNumber_len;

            // Invoking the object
            minkObject.invoke(IPFM_OP_CheckInstalledLicense, bi, boSizes, bo, null, null);

            // Unmarshalling the outputs
            if (LicenseSerialNumber_ptr != null)
            {
                // Trimming uses the smaller of the reply length and the requested length.
                int LicenseSerialNumber_lenout = Math.min(bo[0].length, LicenseSerialNumber_len);
                LicenseSerialNumber_ptr[0] = new byte[LicenseSerialNumber_lenout];
                System.arraycopy(bo[0], 0, LicenseSerialNumber_ptr[0], 0, LicenseSerialNumber_lenout);
            }
        }
        /**
         * The serial number identifies which license to describe; the description comes back
         * trimmed to LicenseInfoCBOR_len.
         */
        public void GetInstalledLicenseInfo( byte[] LicenseSerialNumber_val,
                                             byte[][] LicenseInfoCBOR_ptr,
                                             int LicenseInfoCBOR_len) throws IMinkObject.InvokeException
        {
            byte[][] bi = new byte[1][];
            byte[][] bo = new byte[1][];
            int[] boSizes = new int[1];

            // marshaling the arguments
            bi[0] = LicenseSerialNumber_val;
            // This limit travels in boSizes[0] and is applied again when copying the reply.
            boSizes[0] = LicenseInfoCBOR_len;

            // Invoking the object
            minkObject.invoke(IPFM_OP_GetInstalledLicenseInfo, bi, boSizes, bo, null, null);

            // Unmarshalling the outputs
            if (LicenseInfoCBOR_ptr != null)
            {
                // Same trimming rule: at most LicenseInfoCBOR_len bytes are kept.
                int LicenseInfoCBOR_lenout = Math.min(bo[0].length, LicenseInfoCBOR_len);
                LicenseInfoCBOR_ptr[0] = new byte[LicenseInfoCBOR_lenout];
                System.arraycopy(bo[0], 0, LicenseInfoCBOR_ptr[0], 0, LicenseInfoCBOR_lenout);
            }
        }
        /**
         * Three inputs: license bytes, feature ID and hash, in that order; the receiver reads the
         * feature ID from slot 1.
         */
        public void CheckLicenseBuffer( byte[] PFMLicense_val,
                                        int FeatureID_val,
                                        byte[] LicenseeHash_val,
                                        byte[][] LicenseBufferCBOR_ptr,
                                        int LicenseBufferCBOR_len) throws IMinkObject.InvokeException
        {
            byte[][] bi = new byte[3][];
            byte[][] bo = new byte[1][];
            int[] boSizes = new int[1];

            // marshaling the arguments
            bi[0] = PFMLicense_val;
            // For example a feature ID of 0x01020304 is sent as 04 03 02 01, which the receiver's
            // getInt restores.
            bi[1] = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(FeatureID_val).array();
            bi[2] = LicenseeHash_val;
            boSizes[0] = LicenseBufferCBOR_len;

            // Invoking the object
            minkObject.invoke(IPFM_OP_CheckLicenseBuffer, bi, boSizes, bo, null, null);

            // Unmarshalling the outputs
            if (LicenseBufferCBOR_ptr != null)
            {
                // The buffer result is trimmed to the caller's limit before copying.
                int LicenseBufferCBOR_lenout = Math.min(bo[0].length, LicenseBufferCBOR_len);
                LicenseBufferCBOR_ptr[0] = new byte[LicenseBufferCBOR_lenout];
                System.arraycopy(bo[0], 0, LicenseBufferCBOR_ptr[0], 0, LicenseBufferCBOR_lenout);
            }
        }
        /**
         * The request is sent unchanged and the response trimmed to SecuredResponse_len.
         */
        public void CheckSecured( byte[] SecuredRequest_val,
                                  byte[][] SecuredResponse_ptr,
                                  int SecuredResponse_len) throws IMinkObject.InvokeException
        {
            byte[][] bi = new byte[1][];
            byte[][] bo = new byte[1][];
            int[] boSizes = new int[1];

            // marshaling the arguments
            bi[0] = SecuredRequest_val;
            // This limit is forwarded so the receiver knows how much the caller will accept.
            boSizes[0] = SecuredResponse_len;

            // Invoking the object
            minkObject.invoke(IPFM_OP_CheckSecured, bi, boSizes, bo, null, null);

            // Unmarshalling the outputs
            if (SecuredResponse_ptr != null)
            {
                // Trimming keeps at most SecuredResponse_len bytes of the reply.
                int SecuredResponse_lenout = Math.min(bo[0].length, SecuredResponse_len);
                SecuredResponse_ptr[0] = new byte[SecuredResponse_lenout];
                System.arraycopy(bo[0], 0, SecuredResponse_ptr[0], 0, SecuredResponse_lenout);
            }
        }
        /**
         * No inputs are sent; only the output limit.
         */
        public void GetAllInstalledFeatureIDs( byte[][] FeatureIDsCBOR_ptr,
                                               int FeatureIDsCBOR_len ) throws IMinkObject.InvokeException
        {
            // bi is null because the receiving case for this operation never reads it.
            byte[][] bi = null;
            byte[][] bo = new byte[1][];
            int[] boSizes = new int[1];

            // marshaling the arguments
            boSizes[0] = FeatureIDsCBOR_len;

            // Invoking the object
            minkObject.invoke(IPFM_OP_GetAllInstalledFeatureIDs, bi, boSizes, bo, null, null);

            // Unmarshalling the outputs
            if (FeatureIDsCBOR_ptr != null)
            {
                // Trimmed to FeatureIDsCBOR_len, as with the other variable-length outputs.
                int FeatureIDsCBOR_lenout = Math.min(bo[0].length, FeatureIDsCBOR_len);
                FeatureIDsCBOR_ptr[0] = new byte[FeatureIDsCBOR_lenout];
                System.arraycopy(bo[0], 0, FeatureIDsCBOR_ptr[0], 0, FeatureIDsCBOR_lenout);
            }
        }
        /**
         * Same no-input shape as GetAllInstalledFeatureIDs, with a different operation ID.
         */
        public void GetAllInstalledSerialNumbers( byte[][] SerialNumbersCBOR_ptr,
                                                  int SerialNumbersCBOR_len) throws IMinkObject.InvokeException
        {
            // No input buffers are needed for this operation.
            byte[][] bi = null;
            byte[][] bo = new byte[1][];
            int[] boSizes = new int[1];

            // marshaling the arguments
            boSizes[0] = SerialNumbersCBOR_len;

            // Invoking the object
            minkObject.invoke(IPFM_OP_GetAllInstalledSerialNumbers, bi, boSizes, bo, null, null);

            // Unmarshalling the outputs
            if (SerialNumbersCBOR_ptr != null)
            {
                // At most SerialNumbersCBOR_len bytes of the reply are copied.
                int SerialNumbersCBOR_lenout = Math.min(bo[0].length, SerialNumbersCBOR_len);
                SerialNumbersCBOR_ptr[0] = new byte[SerialNumbersCBOR_lenout];
                System.arraycopy(bo[0], 0, SerialNumbersCBOR_ptr[0], 0, SerialNumbersCBOR_lenout);
            }
        }
        /**
         * The request bytes go in slot 0 unchanged and the reply limit in boSizes[0].
         */
        public void CheckFeatureIds( byte[] RequestCBOR_val,
                                     byte[][] ResponseCBOR_ptr,
                                     int ResponseCBOR_len) throws IMinkObject.InvokeException
        {
            byte[][] bi = new byte[1][];
            byte[][] bo = new byte[1][];
            int[] boSizes = new int[1];

            // marshaling the arguments
            bi[0] = RequestCBOR_val;
            boSizes[0] = ResponseCBOR_len;

            // Invoking the object
            minkObject.invoke(IPFM_OP_CheckFeatureIds, bi, boSizes, bo, null, null);

            // Unmarshalling the outputs
            if (ResponseCBOR_ptr != null)
            {
                // The response is trimmed to ResponseCBOR_len.
                int ResponseCBOR_lenout = Math.min(bo[0].length, ResponseCBOR_len);
                ResponseCBOR_ptr[0] = new byte[ResponseCBOR_lenout];
                System.arraycopy(bo[0], 0, ResponseCBOR_ptr[0], 0, ResponseCBOR_lenout);
            }
        }
        /**
         * Same request and reply shape as CheckFeatureIds but routed to a different operation ID.
         */
        public void CheckFIDAndGetAllSerialNums( byte[] RequestCBOR_val,
                                                 byte[][] SerialNumAndLicRestrictionCBOR_ptr,
                                                 int SerialNumAndLicRestrictionCBOR_len) throws IMinkObject.InvokeException
        {
            byte[][] bi = new byte[1][];
            byte[][] bo = new byte[1][];
            int[] boSizes = new int[1];

            // marshaling the arguments
            bi[0] = RequestCBOR_val;
            // The caller's limit is forwarded and reused for trimming.
            boSizes[0] = SerialNumAndLicRestrictionCBOR_len;

            // Invoking the object
            minkObject.invoke(IPFM_OP_CheckFIDAndGetAllSerialNums, bi, boSizes, bo, null, null);

            // Unmarshalling the outputs
            if (SerialNumAndLicRestrictionCBOR_ptr != null)
            {
                // Keeps the smaller of the reply length and the requested limit.
                int SerialNumAndLicRestrictionCBOR_lenout = Math.min(bo[0].length, SerialNumAndLicRestrictionCBOR_len);
                SerialNumAndLicRestrictionCBOR_ptr[0] = new byte[SerialNumAndLicRestrictionCBOR_lenout];
                System.arraycopy(bo[0], 0, SerialNumAndLicRestrictionCBOR_ptr[0], 0, SerialNumAndLicRestrictionCBOR_lenout);
            }
        }
        /**
         * The mask is encoded as 8 little-endian bytes; for example 9 is sent as 09 00 00 00 00 00
         * 00 00, matching the receiver's exact-8 check.
         */
        public void SetOptions(long uOpts_val) throws IMinkObject.InvokeException
        {
            byte[][] bi = new byte[1][];
            // No outputs, so bo and boSizes are null; the receiving case reads only bi[0].
            byte[][] bo = null;
            int[] boSizes = null;

            // marshaling the arguments
            bi[0] = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(uOpts_val).array();

            // Invoking the object
            minkObject.invoke(IPFM_OP_SetOptions, bi, boSizes, bo, null, null);
        }
        /**
         * The serial number bytes are sent unchanged and nothing is returned.
         */
        public void RemoveLicense(byte[] LicenseSerialNumber_val) throws IMinkObject.InvokeException
        {
            // The single input slot holds the serial number; no output arrays are built.
            byte[][] bi = new byte[1][];
            byte[][] bo = null;
            int[] boSizes = null;

            // marshaling the arguments
            bi[0] = LicenseSerialNumber_val;

            // Invoking the object
            minkObject.invoke(IPFM_OP_RemoveLicense, bi, boSizes, bo, null, null);
        }
        /**
         * Sends only the operation ID with all buffer arrays null.
         */
        public void RemoveLicenseExpired() throws IMinkObject.InvokeException
        {
            // The receiving case touches no buffers, so null arrays are acceptable here.
            byte[][] bi = null;
            byte[][] bo = null;
            int[] boSizes = null;

            // Invoking the object
            minkObject.invoke(IPFM_OP_RemoveLicenseExpired, bi, boSizes, bo, null, null);
        }
        /**
         * The license copy returned is trimmed to PFMLicense_len bytes.
         */
        public void GetLicenseCertPFM( byte[] LicenseSerialNumber_val,
                                       byte[][] PFMLicense_ptr,
                                       int PFMLicense_len) throws IMinkObject.InvokeException
        {
            byte[][] bi = new byte[1][];
            byte[][] bo = new byte[1][];
            int[] boSizes = new int[1];

            // marshaling the arguments
            bi[0] = LicenseSerialNumber_val;
            // This limit is forwarded and applied again to the reply.
            boSizes[0] = PFMLicense_len;

            // Invoking the object
            minkObject.invoke(IPFM_OP_GetLicenseCertPFM, bi, boSizes, bo, null, null);

            // Unmarshalling the outputs
            if (PFMLicense_ptr != null)
            {
                // The reply is cut to at most PFMLicense_len bytes.
                int PFMLicense_lenout = Math.min(bo[0].length, PFMLicense_len);
                PFMLicense_ptr[0] = new byte[PFMLicense_lenout];
                System.arraycopy(bo[0], 0, PFMLicense_ptr[0], 0, PFMLicense_lenout);
            }
        }
        /**
         * Requests exactly 4 output bytes and decodes them as a little-endian int.
         */
        public void getFeatureConfig(int[] FeatureConfig_ptr) throws IMinkObject.InvokeException
        {
            byte[][] bi = null;
            byte[][] bo = new byte[1][];
            // boSizes[0] is set to 4 below so it passes the exact-size check on the receiving
            // side.
            int[] boSizes = new int[1];

            // marshaling the arguments
            boSizes[0] = 4;

            // Invoking the object
            minkObject.invoke(IPFM_OP_getFeatureConfig, bi, boSizes, bo, null, null);

            // Unmarshalling the outputs
            ByteBuffer bundleOut = ByteBuffer.wrap(bo[0]).order(ByteOrder.LITTLE_ENDIAN);
            // The buffer is wrapped even when the caller passes null, but the int is read only
            // when there is somewhere to store it.
            if (FeatureConfig_ptr != null)
                FeatureConfig_ptr[0] = bundleOut.getInt();
        }
    }
}
/// @} <-- End of addtogroup comqualcommqtiminkCPIPFM

package com.qualcomm.qti.mink;

import com.qualcomm.qti.qms.api.mink.IMinkObject;
import com.qualcomm.qti.qms.api.mink.MinkProxy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * @addtogroup comqualcommqtiminkCPIOpener
 * @{
 */

/**
 * IOpener ENUMERATIONS
 *
 **/
public interface IOpener
{
    /* OPENER OPERATIONS */
    public static final int IOpener_OP_open = 0;

    /**
     * Opens the service with the given ID. The opened object comes back in obj[0].
     */
    void open(int id, IMinkObject[] obj) throws IMinkObject.InvokeException;


    /**
     * Client-side stub that sends the ID as a little-endian int and takes the opened object from
     * the first output object slot.
     */
    public static class Proxy extends MinkProxy implements IOpener
    {
        public Proxy(IMinkObject o) { super(o); }
        public void open(int id_val, IMinkObject[] obj_ptr) throws IMinkObject.InvokeException
        {
            byte[][] bi = new byte[1][];
            byte[][] bo = null;
            int[] boSizes = null;
            IMinkObject[] oo = new IMinkObject[1];

            // marshaling the arguments
            bi[0] = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id_val).array();

            // Invoking the object
            minkObject.invoke(IOpener_OP_open, bi, boSizes, bo, null, oo);

            // Unmarshalling the outputs
            if (obj_ptr != null)
                obj_ptr[0] = oo[0];
        }
    }
}
/// @} <-- End of addtogroup comqualcommqtiminkCPIOpener

package sbgc.object;

/** One device found by the CAN bus scan. */
public class CANDeviceScanInfo {
    /** Device type code: 1 = CAN_Drv. */
    public int type;
    /** The id the device reports. */
    public int id;
    /** The id is fixed in the device's hardware and overrides the map. */
    public boolean hard_assign;
}

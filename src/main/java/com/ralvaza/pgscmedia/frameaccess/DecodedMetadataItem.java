/*
 * Wraps a native metadata item, addressed by a long handle, in a Java object that exposes the
 * item's typed value and its enum item ID. At class load, a static table is built that maps each
 * native numeric ID to a MetadataItemId constant. attach uses this table to resolve the ID of a
 * wrapped handle, and lookupNativeId searches it in reverse when a new native item is built from a
 * Java value. The ownsNative flag decides whether release, and finalize through it, destroys the
 * native item. A handle of 0 marks an item that has been released or detached, after which
 * getValue and toString throw.
 */
package com.ralvaza.pgscmedia.frameaccess;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Java representation of metadata data item.
 */
public class DecodedMetadataItem {
    /**
     * True only when this object must destroy the native item. The owning constructors set it and
     * attach clears it; while it is false, release does nothing.
     */
    public boolean ownsNative;
    /**
     * Address of the native item, or 0 once the item is released or detached; getValue refuses to
     * run on 0.
     */
    public long nativeHandle;
    /**
     * Resolved from the native ID by attach, or copied from a peer. It is null when the native ID
     * has no entry in itemsById.
     */
    public MetadataItemId itemId;
    public int itemIndex;
    /**
     * Keyed by the Integer that each native getter returns, so lookups with a boxed int from
     * getNativeID match by equals. The static block fills it once, and attach and lookupNativeId
     * read it.
     */
    public static final Map<Number, MetadataItemId> itemsById = new HashMap<Number, MetadataItemId>();
    
    // Maps each native item ID, read through the matching native getter, to its enum constant.
    static {
        for (MetadataItemId id : MetadataItemId.values()) {
            try {
                // The getter is found by putting "get" in front of the constant's name, so each
                // enum constant needs a native method of exactly that name. getDeclaredMethod also
                // finds the private getters, and invoking them from this same class passes the
                // access check.
                Method getter = DecodedMetadataItem.class.getDeclaredMethod("get" + id.name());
                // The target is null because the getters are static, and the int result comes back
                // boxed as an Integer. If two getters return the same number, put keeps the
                // constant handled later in declaration order.
                itemsById.put((Number) getter.invoke(null), id);
            }
            catch (Throwable ex) {
                // Any failure, such as a missing getter or an unlinked native method, aborts class
                // initialization, so the class cannot be used at all rather than running with a
                // partial table.
                throw new ExceptionInInitializerError(ex);
            }
        }
    }
    
    /**
     * Construct DecodedMetadataItem which does not own the native object.
     */
    public DecodedMetadataItem(long iNativeItem) {
        // Wraps an existing native item without taking ownership, so release and finalize leave it
        // alive and the caller stays responsible for freeing it.
        this(iNativeItem, false);
    }
    
    /**
     * Construct ownership setting DecodedMetadataItem.
     */
    public DecodedMetadataItem(long nativeItem, boolean ownsNative) {
        // attach clears ownsNative, so the flag must be assigned after it; swapping these two
        // lines would leave every item non-owning.
        attach(nativeItem);
        this.ownsNative = ownsNative;
    }
    
    /**
     * Construct an owning DecodedMetadataItem holding the given value.
     */
    public DecodedMetadataItem(MetadataItemId itemId, Object data) {
        // Builds the native item from the Java value first, then wraps it as owning, so release
        // destroys what this constructor created. An unsupported value type or an unknown itemId
        // throws before any field is set.
        this(createNativeItem(itemId, data), true);
    }
    
    /**
     * Tests whether this metadata item has native handle.
     */
    public boolean hasNativeHandle() {
        // A false result means release or detach has run, or the item was built from a 0 handle.
        return (this.nativeHandle != 0);
    }

    /** 
     * Returns the native handle.
     * 
     * @return  The native handle.
     */
    public long getNativeHandle() {
        return this.nativeHandle;
    }

    /**
    * Destroy this metadata item. Use this method to free the item's native
    * resources.
    */
    public void release() {
        // Non-owning wrappers and already-cleared handles are skipped, so repeated calls, or a
        // finalize after an explicit release, destroy the native item at most once.
        if (!this.ownsNative || this.nativeHandle == 0) {
            return;
        }
        destroyNative(this.nativeHandle);
        // Zeroing the handle marks the item as released, so getValue throws instead of passing a
        // freed handle to native code.
        this.nativeHandle = 0;
    }

    public MetadataItemId getItemId() {
        return this.itemId;
    }
        
    /**
     * Get the value of the metadata item.
     */
    public Object getValue() {
        // Also taken after detach, not only after release, even though detach frees nothing.
        if (this.nativeHandle == 0) {
            throw new IllegalStateException("Native resources have been released.");
        }
        // The value is read from native code on every call; nothing is cached on the Java side.
        return getValueNative(this.nativeHandle);
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Calls getValue, so printing a released or detached item throws IllegalStateException.
        return "DecodedMetadataItem {id=" + itemId + ",value=" + getValue() + "}"; 
    }

    @Override
    public void finalize() throws Throwable {
        // Releasing here frees a still-owned native item when the object is collected; non-owning
        // items are left untouched.
        this.release();
        super.finalize();
    }
    
    public void attach(long nativeItem) {
        // Any handle held before is overwritten, not destroyed, so an owned item must be released
        // before another is attached.
        this.nativeHandle = nativeItem;
        // The native ID is read back from the item itself and mapped to its enum constant; an ID
        // absent from itemsById gives null.
        this.itemId = itemsById.get(getNativeID(nativeItem));
        // A newly attached handle counts as borrowed; the two-argument constructor sets ownership
        // afterwards.
        this.ownsNative = false;
    }
    
    public void detach() {
        // Drops the handle without destroying it, so after detach, release and finalize do nothing
        // and the native item must be freed elsewhere; ownsNative keeps its old value.
        this.nativeHandle = 0;
    }
    
    public DecodedMetadataItem(DecodedMetadataItem peer) {
        // The peer's native item is duplicated, so each object owns its own copy and destroys it
        // independently.
        this.nativeHandle = duplicateNative(peer.getNativeHandle());
        this.ownsNative = true;
        // itemId is copied from the peer rather than read again through getNativeID.
        this.itemId = peer.itemId;
    }
    
    /**
     * Picks the native overload from the runtime type of data. The order of the checks matters
     * because Integer and Long are also Numbers.
     */
    public static long createNativeItem(MetadataItemId itemId, Object data) {
        if (data instanceof Integer) {
            // Integer goes to the int overload.
            return createNative(lookupNativeId(itemId), (Integer)data);            
        }
        // Long keeps its full 64-bit range through the long overload.
        if (data instanceof Long) {
            return createNative(lookupNativeId(itemId), (Long)data);            
        }
        // Any other Number is widened to double. For example, a Short 7 is passed as 7.0 and a
        // Float 1.5f as 1.5, while a BigDecimal may lose precision.
        if (data instanceof Number) {
            return createNative(lookupNativeId(itemId), ((Number)data).doubleValue());            
        }
        if (data instanceof String) {
            return createNative(lookupNativeId(itemId), (String)data);            
        }
        if (data instanceof byte[]) {
            return createNative(lookupNativeId(itemId), (byte[])data);            
        }
        // Reached by types such as Boolean or char[], with the class name as the message. A null
        // data fails here with NullPointerException, since no instanceof check matches null.
        throw new IllegalArgumentException(data.getClass().getName());
    }
    
    /**
     * Reverse lookup that scans the entries of itemsById, so its cost grows with the number of
     * item IDs. It compares constants by identity, which is exact for enums.
     */
    public static int lookupNativeId(MetadataItemId itemId) {
        for (Entry<Number, MetadataItemId> e : itemsById.entrySet()) {
            if (e.getValue() == itemId) {
                return e.getKey().intValue();
            }
        }
        // Thrown for a null itemId, or for a constant whose native number was taken over in the
        // table by another constant.
        throw new IllegalArgumentException();
    }
    
    /**
     * Creates item using integer value.
     * 
     * @param id Item identifier
     * @param value Value of the item
     * @return Native handle of the new item
     */
    private static native long createNative(int id, int value);

    /**
     * Creates item using long value.
     * 
     * @param id Item identifier
     * @param value Value of the item
     * @return Native handle of the new item
     */
    private static native long createNative(int id, long value);

    /**
     * Creates item using double value.
     * 
     * @param id Item identifier
     * @param value Value of the item
     * @return Native handle of the new item
     */
    private static native long createNative(int id, double value) ;

    /**
     * Creates item using string value.
     * 
     * @param id Item identifier
     * @param value Value of the item
     * @return Native handle of the new item
     */
    private static native long createNative(int id, String value);
    
    /**
     * Creates item using byte array value.
     * 
     * @param id Item identifier
     * @param value Value of the item
     * @return Native handle of the new item
     */
    private static native long createNative(int id, byte[] value);

    /**
     * Get the value of an item.
     * 
     * @param iNativeItem
     *          The native item's handle.
     *          
     * @return The value of the item.
     */
    private static native Object getValueNative(long iNativeItem);
    
    /**
     * Destroys a native item.
     * 
     * @param iNativeItem
     *          The native item's handle.
     */
    private static native void destroyNative(long iNativeItem);

    /**
     * Duplicate a native item.
     * 
     * @param iNativeItem
     *          The native item's handle.
     *          
     * @return a native handle to the duplicate item
     */    
    private static native long duplicateNative(long iNativeItem);

    /**
     * Get the item ID of an item.
     * 
     * @param iNativeItem
     *          The native item's handle.
     *          
     * @return The item ID of the item.
     */
    private static native int getNativeID(long iNativeItem);
    

    /**
     *  Item Id enumeration.
     */
    public static enum MetadataItemId {
        /**
         * Each constant's name, with "get" in front, must match one of the native getters below,
         * or the static initializer fails. The order of the constants here does not fix the native
         * IDs, which come from those getters.
         */
        METADATA_ITEMID_UNIX_TIME_STAMP,
        METADATA_ITEMID_MISSION_ID,
        METADATA_ITEMID_PLATFORM_HEADING_ANGLE,
        METADATA_ITEMID_PLATFORM_PITCH_ANGLE,
        METADATA_ITEMID_PLATFORM_ROLL_ANGLE,
        METADATA_ITEMID_PLATFORM_DESIGNATION,
        METADATA_ITEMID_IMAGE_SOURCE_SENSOR,
        METADATA_ITEMID_IMAGE_COORDINATE_SYSTEM,
        METADATA_ITEMID_SENSOR_LATITUDE,
        METADATA_ITEMID_SENSOR_LONGITUDE,
        METADATA_ITEMID_SENSOR_TRUE_ALTITUDE,
        METADATA_ITEMID_SENSOR_HORIZONTAL_FIELD_OF_VIEW,
        METADATA_ITEMID_SENSOR_VERTICAL_FIELD_OF_VIEW,
        METADATA_ITEMID_SLANT_RANGE,
        METADATA_ITEMID_TARGET_WIDTH,
        METADATA_ITEMID_FRAME_CENTER_LATITUDE,
        METADATA_ITEMID_FRAME_CENTER_LONGITUDE,
        METADATA_ITEMID_FRAME_CENTER_ELEVATION,
        METADATA_ITEMID_CORNER_LATITUDE_POINT_1,
        METADATA_ITEMID_CORNER_LONGITUDE_POINT_1,
        METADATA_ITEMID_CORNER_LATITUDE_POINT_2,
        METADATA_ITEMID_CORNER_LONGITUDE_POINT_2,
        METADATA_ITEMID_CORNER_LATITUDE_POINT_3,
        METADATA_ITEMID_CORNER_LONGITUDE_POINT_3,
        METADATA_ITEMID_CORNER_LATITUDE_POINT_4,
        METADATA_ITEMID_CORNER_LONGITUDE_POINT_4,
        METADATA_ITEMID_EVENT_START_TIME_UTC,
        METADATA_ITEMID_SECURITY_CLASSIFICATION,
        METADATA_ITEMID_CLASSIFYING_COUNTRY_AND_RELEASING_INSTRUCTIONS_COUNTRY_CODING_METHOD,
        METADATA_ITEMID_CLASSIFYING_COUNTRY,
        METADATA_ITEMID_SECURITY_SCISHI_INFORMATION,
        METADATA_ITEMID_CAVEATS,
        METADATA_ITEMID_RELEASING_INSTRUCTIONS,
        METADATA_ITEMID_CLASSIFIED_BY,
        METADATA_ITEMID_DERIVED_FROM,
        METADATA_ITEMID_CLASSIFICATION_REASON,
        METADATA_ITEMID_DECLASSIFICATION_DATE,
        METADATA_ITEMID_CLASSIFICATION_AND_MARKING_SYSTEM,
        METADATA_ITEMID_OBJECT_COUNTRY_CODING_METHOD,
        METADATA_ITEMID_OBJECT_COUNTRY_CODES,
        METADATA_ITEMID_CLASSIFICATION_COMMENTS,
        METADATA_ITEMID_UMID_VIDEO,
        METADATA_ITEMID_UMID_AUDIO,
        METADATA_ITEMID_UMID_DATA,
        METADATA_ITEMID_UMID_SYSTEM,
        METADATA_ITEMID_STREAM_ID,
        METADATA_ITEMID_TRANSPORT_STREAM_ID,
        METADATA_ITEMID_ITEM_DESIGNATOR_ID,
        METADATA_ITEMID_MISB0102VERSION,
        METADATA_ITEMID_MISB0601CHECKSUM,
        METADATA_ITEMID_PLATFORM_TAIL_NUMBER,
        METADATA_ITEMID_PLATFORM_TRUE_AIR_SPEED,
        METADATA_ITEMID_PLATFORM_INDICATED_AIR_SPEED,
        METADATA_ITEMID_SENSOR_RELATIVE_AZIMUTH_ANGLE,
        METADATA_ITEMID_SENSOR_RELATIVE_ELEVATION_ANGLE,
        METADATA_ITEMID_SENSOR_RELATIVE_ROLL_ANGLE,
        METADATA_ITEMID_ICING_DETECTED,
        METADATA_ITEMID_WIND_DIRECTION,
        METADATA_ITEMID_WIND_SPEED,
        METADATA_ITEMID_STATIC_PRESSURE,
        METADATA_ITEMID_DENSITY_ALTITUDE,
        METADATA_ITEMID_OUTSIDE_AIR_TEMPERATURE,
        METADATA_ITEMID_TARGET_LOCATION_LATITUDE,
        METADATA_ITEMID_TARGET_LOCATION_LONGITUDE,
        METADATA_ITEMID_TARGET_LOCATION_ELEVATION,
        METADATA_ITEMID_TARGET_TRACK_GATE_WIDTH,
        METADATA_ITEMID_TARGET_TRACK_GATE_HEIGHT,
        METADATA_ITEMID_TARGET_ERROR_ESTIMATE_CE90,
        METADATA_ITEMID_TARGET_ERROR_ESTIMATE_LE90,
        METADATA_ITEMID_GENERIC_FLAG_DATA_01,
        METADATA_ITEMID_DIFFERENTIAL_PRESSURE,
        METADATA_ITEMID_PLATFORM_ANGLE_OF_ATTACK,
        METADATA_ITEMID_PLATFORM_VERTICAL_SPEED,
        METADATA_ITEMID_PLATFORM_SIDESLIP_ANGLE,
        METADATA_ITEMID_AIRFIELD_BAROMETRIC_PRESSURE,
        METADATA_ITEMID_AIRFIELD_ELEVATION,
        METADATA_ITEMID_RELATIVE_HUMIDITY,
        METADATA_ITEMID_PLATFORM_GROUND_SPEED,
        METADATA_ITEMID_GROUND_RANGE,
        METADATA_ITEMID_PLATFORM_FUEL_REMAINING,
        METADATA_ITEMID_PLATFORM_CALL_SIGN,
        METADATA_ITEMID_WEAPON_LOAD,
        METADATA_ITEMID_WEAPON_FIRED,
        METADATA_ITEMID_LASER_PRF_CODE,
        METADATA_ITEMID_SENSOR_FIELD_OF_VIEW_NAME,
        METADATA_ITEMID_PLATFORM_MAGNETIC_HEADING,
        METADATA_ITEMID_UASLDS_VERSION_NUMBER,
        METADATA_ITEMID_TARGET_LOCATION_COVARIANCE_MATRIX,
        METADATA_ITEMID_ALT_PLATFORM_LATITUDE,
        METADATA_ITEMID_ALT_PLATFORM_LONGITUDE,
        METADATA_ITEMID_ALT_PLATFORM_ALTITUDE,
        METADATA_ITEMID_ALT_PLATFORM_NAME,
        METADATA_ITEMID_ALT_PLATFORM_HEADING,
        METADATA_ITEMID_RVT_LOCAL_DATASET,
        METADATA_ITEMID_VMTI_LOCAL_DATASET,
        METADATA_ITEMID_SENSOR_ELLIPSOID_HEIGHT,
        METADATA_ITEMID_ALTERNATE_PLATFORM_ELLIPSOID_HEIGHT,
        METADATA_ITEMID_OPERATIONAL_MODE,
        METADATA_ITEMID_FRAME_CENTER_HEIGHT_ABOVE_ELLIPSOID,
        METADATA_ITEMID_SENSOR_NORTH_VELOCITY,
        METADATA_ITEMID_SENSOR_EAST_VELOCITY,
        METADATA_ITEMID_IMAGE_HORIZON_PIXEL_PACK,
        METADATA_ITEMID_MIIS_CORE_IDENTIFIER,
        METADATA_ITEMID_SAR_MOTION_IMAGERY_METADATA,
        METADATA_ITEMID_START_DATE_TIME_UTC,
        METADATA_ITEMID_SENSOR_ROLL_ANGLE,
        METADATA_ITEMID_ANGLE_TO_NORTH,
        METADATA_ITEMID_OBLIQUITY_ANGLE,
        METADATA_ITEMID_VMTI_TARGET_SET,
    }
    
    
    /**
     * Each getter returns the native numeric ID of its constant. None is called directly in this
     * class; they are reached only through reflection in the static initializer.
     */
    private static native int getMETADATA_ITEMID_UNIX_TIME_STAMP();
    private static native int getMETADATA_ITEMID_MISSION_ID();
    private static native int getMETADATA_ITEMID_PLATFORM_HEADING_ANGLE();
    private static native int getMETADATA_ITEMID_PLATFORM_PITCH_ANGLE();
    private static native int getMETADATA_ITEMID_PLATFORM_ROLL_ANGLE();
    private static native int getMETADATA_ITEMID_PLATFORM_DESIGNATION();
    private static native int getMETADATA_ITEMID_IMAGE_SOURCE_SENSOR();
    private static native int getMETADATA_ITEMID_IMAGE_COORDINATE_SYSTEM();
    private static native int getMETADATA_ITEMID_SENSOR_LATITUDE();
    private static native int getMETADATA_ITEMID_SENSOR_LONGITUDE();
    private static native int getMETADATA_ITEMID_SENSOR_TRUE_ALTITUDE();
    private static native int getMETADATA_ITEMID_SENSOR_HORIZONTAL_FIELD_OF_VIEW();
    private static native int getMETADATA_ITEMID_SENSOR_VERTICAL_FIELD_OF_VIEW();
    private static native int getMETADATA_ITEMID_SLANT_RANGE();
    private static native int getMETADATA_ITEMID_TARGET_WIDTH();
    private static native int getMETADATA_ITEMID_FRAME_CENTER_LATITUDE();
    private static native int getMETADATA_ITEMID_FRAME_CENTER_LONGITUDE();
    private static native int getMETADATA_ITEMID_FRAME_CENTER_ELEVATION();
    private static native int getMETADATA_ITEMID_CORNER_LATITUDE_POINT_1();
    private static native int getMETADATA_ITEMID_CORNER_LONGITUDE_POINT_1();
    private static native int getMETADATA_ITEMID_CORNER_LATITUDE_POINT_2();
    private static native int getMETADATA_ITEMID_CORNER_LONGITUDE_POINT_2();
    private static native int getMETADATA_ITEMID_CORNER_LATITUDE_POINT_3();
    private static native int getMETADATA_ITEMID_CORNER_LONGITUDE_POINT_3();
    private static native int getMETADATA_ITEMID_CORNER_LATITUDE_POINT_4();
    private static native int getMETADATA_ITEMID_CORNER_LONGITUDE_POINT_4();
    private static native int getMETADATA_ITEMID_EVENT_START_TIME_UTC();
    private static native int getMETADATA_ITEMID_SECURITY_CLASSIFICATION();
    private static native int getMETADATA_ITEMID_CLASSIFYING_COUNTRY_AND_RELEASING_INSTRUCTIONS_COUNTRY_CODING_METHOD();
    private static native int getMETADATA_ITEMID_CLASSIFYING_COUNTRY();
    private static native int getMETADATA_ITEMID_SECURITY_SCISHI_INFORMATION();
    private static native int getMETADATA_ITEMID_CAVEATS();
    private static native int getMETADATA_ITEMID_RELEASING_INSTRUCTIONS();
    private static native int getMETADATA_ITEMID_CLASSIFIED_BY();
    private static native int getMETADATA_ITEMID_DERIVED_FROM();
    private static native int getMETADATA_ITEMID_CLASSIFICATION_REASON();
    private static native int getMETADATA_ITEMID_DECLASSIFICATION_DATE();
    private static native int getMETADATA_ITEMID_CLASSIFICATION_AND_MARKING_SYSTEM();
    private static native int getMETADATA_ITEMID_OBJECT_COUNTRY_CODING_METHOD();
    private static native int getMETADATA_ITEMID_OBJECT_COUNTRY_CODES();
    private static native int getMETADATA_ITEMID_CLASSIFICATION_COMMENTS();
    private static native int getMETADATA_ITEMID_UMID_VIDEO();
    private static native int getMETADATA_ITEMID_UMID_AUDIO();
    private static native int getMETADATA_ITEMID_UMID_DATA();
    private static native int getMETADATA_ITEMID_UMID_SYSTEM();
    private static native int getMETADATA_ITEMID_STREAM_ID();
    private static native int getMETADATA_ITEMID_TRANSPORT_STREAM_ID();
    private static native int getMETADATA_ITEMID_ITEM_DESIGNATOR_ID();
    private static native int getMETADATA_ITEMID_MISB0102VERSION();
    private static native int getMETADATA_ITEMID_MISB0601CHECKSUM();
    private static native int getMETADATA_ITEMID_PLATFORM_TAIL_NUMBER();
    private static native int getMETADATA_ITEMID_PLATFORM_TRUE_AIR_SPEED();
    private static native int getMETADATA_ITEMID_PLATFORM_INDICATED_AIR_SPEED();
    private static native int getMETADATA_ITEMID_SENSOR_RELATIVE_AZIMUTH_ANGLE();
    private static native int getMETADATA_ITEMID_SENSOR_RELATIVE_ELEVATION_ANGLE();
    private static native int getMETADATA_ITEMID_SENSOR_RELATIVE_ROLL_ANGLE();
    private static native int getMETADATA_ITEMID_ICING_DETECTED();
    private static native int getMETADATA_ITEMID_WIND_DIRECTION();
    private static native int getMETADATA_ITEMID_WIND_SPEED();
    private static native int getMETADATA_ITEMID_STATIC_PRESSURE();
    private static native int getMETADATA_ITEMID_DENSITY_ALTITUDE();
    private static native int getMETADATA_ITEMID_OUTSIDE_AIR_TEMPERATURE();
    private static native int getMETADATA_ITEMID_TARGET_LOCATION_LATITUDE();
    private static native int getMETADATA_ITEMID_TARGET_LOCATION_LONGITUDE();
    private static native int getMETADATA_ITEMID_TARGET_LOCATION_ELEVATION();
    private static native int getMETADATA_ITEMID_TARGET_TRACK_GATE_WIDTH();
    private static native int getMETADATA_ITEMID_TARGET_TRACK_GATE_HEIGHT();
    private static native int getMETADATA_ITEMID_TARGET_ERROR_ESTIMATE_CE90();
    private static native int getMETADATA_ITEMID_TARGET_ERROR_ESTIMATE_LE90();
    private static native int getMETADATA_ITEMID_GENERIC_FLAG_DATA_01();
    private static native int getMETADATA_ITEMID_DIFFERENTIAL_PRESSURE();
    private static native int getMETADATA_ITEMID_PLATFORM_ANGLE_OF_ATTACK();
    private static native int getMETADATA_ITEMID_PLATFORM_VERTICAL_SPEED();
    private static native int getMETADATA_ITEMID_PLATFORM_SIDESLIP_ANGLE();
    private static native int getMETADATA_ITEMID_AIRFIELD_BAROMETRIC_PRESSURE();
    private static native int getMETADATA_ITEMID_AIRFIELD_ELEVATION();
    private static native int getMETADATA_ITEMID_RELATIVE_HUMIDITY();
    private static native int getMETADATA_ITEMID_PLATFORM_GROUND_SPEED();
    private static native int getMETADATA_ITEMID_GROUND_RANGE();
    private static native int getMETADATA_ITEMID_PLATFORM_FUEL_REMAINING();
    private static native int getMETADATA_ITEMID_PLATFORM_CALL_SIGN();
    private static native int getMETADATA_ITEMID_WEAPON_LOAD();
    private static native int getMETADATA_ITEMID_WEAPON_FIRED();
    private static native int getMETADATA_ITEMID_LASER_PRF_CODE();
    private static native int getMETADATA_ITEMID_SENSOR_FIELD_OF_VIEW_NAME();
    private static native int getMETADATA_ITEMID_PLATFORM_MAGNETIC_HEADING();
    private static native int getMETADATA_ITEMID_UASLDS_VERSION_NUMBER();
    private static native int getMETADATA_ITEMID_TARGET_LOCATION_COVARIANCE_MATRIX();
    private static native int getMETADATA_ITEMID_ALT_PLATFORM_LATITUDE();
    private static native int getMETADATA_ITEMID_ALT_PLATFORM_LONGITUDE();
    private static native int getMETADATA_ITEMID_ALT_PLATFORM_ALTITUDE();
    private static native int getMETADATA_ITEMID_ALT_PLATFORM_NAME();
    private static native int getMETADATA_ITEMID_ALT_PLATFORM_HEADING();
    private static native int getMETADATA_ITEMID_RVT_LOCAL_DATASET();
    private static native int getMETADATA_ITEMID_VMTI_LOCAL_DATASET();
    private static native int getMETADATA_ITEMID_SENSOR_ELLIPSOID_HEIGHT();
    private static native int getMETADATA_ITEMID_ALTERNATE_PLATFORM_ELLIPSOID_HEIGHT();
    private static native int getMETADATA_ITEMID_OPERATIONAL_MODE();
    private static native int getMETADATA_ITEMID_FRAME_CENTER_HEIGHT_ABOVE_ELLIPSOID();
    private static native int getMETADATA_ITEMID_SENSOR_NORTH_VELOCITY();                
    private static native int getMETADATA_ITEMID_SENSOR_EAST_VELOCITY();     
    private static native int getMETADATA_ITEMID_IMAGE_HORIZON_PIXEL_PACK();
    private static native int getMETADATA_ITEMID_MIIS_CORE_IDENTIFIER();
    private static native int getMETADATA_ITEMID_SAR_MOTION_IMAGERY_METADATA();
    private static native int getMETADATA_ITEMID_START_DATE_TIME_UTC();
    private static native int getMETADATA_ITEMID_SENSOR_ROLL_ANGLE();
    private static native int getMETADATA_ITEMID_ANGLE_TO_NORTH();
    private static native int getMETADATA_ITEMID_OBLIQUITY_ANGLE();
    private static native int getMETADATA_ITEMID_VMTI_TARGET_SET();
}

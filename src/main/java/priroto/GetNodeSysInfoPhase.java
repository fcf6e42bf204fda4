package priroto;

/**
 * Enumeration that defines the phases of retrieving node system information
 * 
 */
enum GetNodeSysInfoPhase {
	/**
	 * Declaration order fixes the order of ordinal() and values(), so reordering changes both.
	 */
	GET_MAC_ADDRESS, GET_DEVICE_MODEL, GET_PRODUCT_SERIAL, GET_BASE_BOARD_SERIAL, GET_USER_DEFINED_TAG, GET_SYSTEM_GUID, GET_RMM_INFO;
}

/*
 * Reuses the parent's category loop and reply parsing unchanged. Only the netFn and command passed
 * to the parent's protected constructor differ, and node is not passed on.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm30Commands;

/**
 * Reads a Sugon platform's inventory over IPMI with its OEM command (netFn 0x3A, command 0x70), whose
 * reply is laid out as Inspur's.
 */
public class Nm30OemSugonInventoryHandler extends Nm30OemInspurInventoryHandler {
    public Nm30OemSugonInventoryHandler(NodeCommEventHandler eventHandler, Nm30Commands commands, PluginNm30Impl node) {
        super(eventHandler, commands, 0x3A, 0x70);
    }
}

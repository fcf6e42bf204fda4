/*
 * Reads one category at a time. start sends the OEM inventory request with the category index as
 * its argument. handleEvent parses the reply into strings, stores them under that category's name
 * in inventory, and calls start again for the next index. category and inventory are the state
 * shared between calls, and once all categories are done the whole map goes to the caller. The
 * protected constructor lets a subclass reuse this loop with its own netFn and command.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Reads an Inspur platform's inventory over IPMI with its OEM command (netFn 0x3C, command 0x50), one
 * category at a time: processors, memory, disks. The answer maps each category to its items.
 */
public class Nm30OemInspurInventoryHandler extends Nm15HandlerBase {
    private static final String[] CATEGORIES = {"Processors", "Memory", "Disks"};
    private Nm30Commands nm30Commands;
    private int oemNetFn;
    private int oemCommand;
    private int category = 0;
    /**
     * LinkedHashMap keeps the categories in the order they were requested in the map handed to the
     * caller.
     */
    private Map<String, List<String>> inventory = new LinkedHashMap<String, List<String>>();

    public Nm30OemInspurInventoryHandler(NodeCommEventHandler eventHandler, Nm30Commands commands, PluginNm30Impl node) {
        this(eventHandler, commands, 0x3C, 0x50);
    }

    /**
     * For another OEM's inventory command with the same reply layout.
     */
    protected Nm30OemInspurInventoryHandler(NodeCommEventHandler eventHandler, Nm30Commands commands, int oemNetFn, int oemCommand) {
        super(eventHandler, commands);
        this.nm30Commands = commands;
        this.oemNetFn = oemNetFn;
        this.oemCommand = oemCommand;
    }

    public int start() {
        // The index is sent as a byte, so the node sees the position in CATEGORIES: 0, 1 or 2.
        nm30Commands.getOemInventory(oemNetFn, oemCommand, (byte) category, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            externalEventHandler.handleEvent(null, e);
            return 0;
        }
        // Each item is a length byte followed by that many bytes of text.
        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
        byte[] data = ipmiPayloadRes.getAddData();
        List<String> items = new ArrayList<String>();
        // An empty reply gives an empty item list for that category, not an error.
        for (int offset = 0; offset < data.length; ) {
            int length = ByteArrayUtil.int1FromByteArray(data, offset);
            // Example: the data 03 'a' 'b' 'c' 01 'x' gives "abc" and "x". The data 05 'a' 'b'
            // would need 6 bytes but has only 3, so the whole request fails and none of the
            // earlier categories are reported.
            if (offset + 1 + length > data.length) {
                debugPrint(ipmiPayloadRes.toString());
                debugPrint("Additional data result unexpected!");
                externalEventHandler.handleEvent(null, new PluginOperationFailedException("Additional data result unexpected!"));
                return 0;
            }
            items.add(new String(data, offset + 1, length, StandardCharsets.UTF_8));
            offset += 1 + length;
        }
        inventory.put(CATEGORIES[category], items);
        if (++category < CATEGORIES.length) {
            return start();
        }
        externalEventHandler.handleEvent(inventory, null);
        return 0;
    }
}

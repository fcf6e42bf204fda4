/*
 * Gathers health records for the node: the first callback carries the system health array, then
 * each Optane DIMM in the shared list is queried, one per callback, and their replies are merged
 * into a single OPTANE_DIMM record. phaseIndex moves from 0 to 1 and stays there while index walks
 * the list, with cpuId and dimmIdx naming the DIMM in flight. A non-NORMAL DIMM also marks a
 * SYSTEM record whose description is the inferred OK text as ERROR. Every result reaches the
 * external handler with a null error, even when requests fail.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ni.nmlib.Nm30Commands;

public class Nm30GetHealthDataHandler implements NodeCommEventHandler {

    /**
     * Records handed to the external handler; system records first, then the merged Optane record
     * when the DIMM walk completes.
     */
    private List<EntityHealthData> entityHealthDatas = new ArrayList<>();
    Nm30Commands nm30Commands;
    int phaseIndex = 0;
    NodeCommEventHandler externalEventHandler;
    /**
     * Position in optaneDIMMs of the DIMM whose reply is awaited.
     */
    int index = 0;
    List<OptaneDIMM> optaneDIMMs;
    EntityHealthData optaneHealthData = new EntityHealthData();
    /**
     * cpuId and dimmIdx hold -1 when no DIMM is selected; that value ends the walk.
     */
    int cpuId = -1;
    int dimmIdx = -1;

    public Nm30GetHealthDataHandler(NodeCommEventHandler eventHandler, Nm30Commands commands, PluginNm30Impl node) {
        this.externalEventHandler = eventHandler;
        this.nm30Commands = commands;
        // The list is held by reference, so changes the node makes to it are seen here, which is
        // why each read is synchronized on it.
        this.optaneDIMMs = node.optaneDIMMs;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        boolean optaneDetected = true;
        switch (phaseIndex) {
            case 0:/* receives the system health status */
                // A failed system-health request leaves the list empty, but the DIMM walk still
                // runs.
                if (e == null) {
                    EntityHealthData[] componentHealth = (EntityHealthData[])result;
                    entityHealthDatas.addAll(Arrays.asList(componentHealth));
                }
                phaseIndex = 1;
                // If optane dimm is not present systemhealthdata should be returned. Getting CPU and DIMM ids
                optaneHealthData.setComponentname(Component.OPTANE_DIMM.name());
                // Desc starts empty so the first faulty DIMM can be told apart from later ones
                // when building the description.
                optaneHealthData.setDesc("");
                try {
                    synchronized (this.optaneDIMMs) {
                        if (this.optaneDIMMs.size() > index) {
                            cpuId = this.optaneDIMMs.get(index).cpuID;
                            dimmIdx = this.optaneDIMMs.get(index).dimmIndex;
                        }
                    }
                    // An empty list, or index past its end, leaves both at -1 and only the system
                    // records are returned.
                    if (cpuId == -1 || dimmIdx == -1) {
                        optaneDetected = false;
                    } else {
                        optaneDetected = true;
                        // Break leaves phaseIndex at 1, so the DIMM reply comes back to case 1.
                        nm30Commands.getOptaneDIMMHealth(this, cpuId, dimmIdx);
                        break;
                    }
                } catch (PluginIllegalArgumentException ex) {
                    optaneDetected = false;
                }

                if (!optaneDetected) {
                    EntityHealthData[] componentHealth = new EntityHealthData[entityHealthDatas.size()];
                    externalEventHandler.handleEvent(entityHealthDatas.toArray(componentHealth), null);
                    return 0;
                }
                break;
            case 1:
                // In Optane DIMM flow intentionally on error we are updating the healthdatas.
                // Even on error sending complete healthrecord as it is really not suitable to raise any exceptions for this

                if(e != null && e instanceof PluginCommunicationException) {
                    EntityHealthData[] componentHealth = new EntityHealthData[entityHealthDatas.size()];
                    externalEventHandler.handleEvent(entityHealthDatas.toArray(componentHealth), null);
                    return 0;
                }

                // Errors other than communication failures skip this DIMM's result and move on to
                // the next DIMM.
                if (e == null) {
                    EntityHealthData data = (EntityHealthData) result;
                    // A DIMM that is not NORMAL sets the status and keeps it, so it is NORMAL only
                    // when every DIMM is.
                    if (optaneHealthData.getStatus() == null || optaneHealthData.getStatus().equals(ComponentFaultHelper.HEALTHSTATUS.NORMAL.name())) {
                        optaneHealthData.setStatus(data.getStatus());
                    }
                    // Example: cpuId 0 with a non-NORMAL reply is written as CPU1_..., and a
                    // second faulty DIMM is appended after a semicolon.
                    if (!data.getStatus().equals(ComponentFaultHelper.HEALTHSTATUS.NORMAL.name())) {
                        // Description goes like below
                        // CPU1_DIMM_A1:DESC=LOW_BATTERY_SHUTDOWN (0),SOURCE=INFERRED;CPU1_DIMM_B1:OK
                        if (optaneHealthData.getDesc().isEmpty()) {
                            optaneHealthData.setDesc(String.format("CPU%d_DIMM_%s:%s", (cpuId + 1),
                                    Nm30Config.getOptaneSlotMapping().get(dimmIdx), data.getDesc()));
                        } else {
                            optaneHealthData.setDesc(String.format("%s;CPU%d_DIMM_%s:%s", optaneHealthData.getDesc(), (cpuId + 1),
                                    Nm30Config.getOptaneSlotMapping().get(dimmIdx), data.getDesc()));
                        }

                        // Only the first SYSTEM record whose description is the inferred OK text
                        // is changed to ERROR; SYSTEM records with other descriptions keep their
                        // status.
                        for (EntityHealthData healthData : entityHealthDatas) {
                            if (healthData.getComponentname().equalsIgnoreCase(Component.SYSTEM.name())) {
                                if (healthData.getDesc().equalsIgnoreCase("DESC: OK, SOURCE: INFERRED")) {
                                    healthData.setStatus(ComponentFaultHelper.HEALTHSTATUS.ERROR.name());
                                    healthData.setDesc("DESC: Not OK, SOURCE: INFERRED");
                                    break;
                                }
                            }
                        }
                    }
                }
                // Reset so that running off the end of the list leaves the -1 sentinel.
                cpuId = -1;
                dimmIdx = -1;

                synchronized (this.optaneDIMMs) {
                    ++index;
                    if (index < this.optaneDIMMs.size()) {
                        cpuId = this.optaneDIMMs.get(index).cpuID;
                        dimmIdx = this.optaneDIMMs.get(index).dimmIndex;
                    }
                }

                try {
                    if ((cpuId != -1) && (dimmIdx != -1)) {
                        nm30Commands.getOptaneDIMMHealth(this, cpuId, dimmIdx);
                        break;
                    } else {
                        // The merged Optane record is added only here, once the whole list has
                        // been queried.
                        entityHealthDatas.add(optaneHealthData);
                        EntityHealthData[] componentHealth = new EntityHealthData[entityHealthDatas.size()];
                        externalEventHandler.handleEvent(entityHealthDatas.toArray(componentHealth), null);
                        return 0;
                    }
                } catch (PluginIllegalArgumentException ex) {
                    // A rejected request returns the records without the Optane record.
                    EntityHealthData[] componentHealth = new EntityHealthData[entityHealthDatas.size()];
                    externalEventHandler.handleEvent(entityHealthDatas.toArray(componentHealth), null);
                    return 0;
                }

        }
        return 0;
    }
}

/*
 * Serializable snapshot of an IEC 61850 model node: its name, object reference, functional
 * constraint and value type, plus the live node in a transient field. Ordering, equality and
 * hashing all go through the reference string, which is how the browser's selected list detects
 * duplicates.
 */
package com.norsavia.datalinks.iec61850;

import org.openmuc.openiec61850.BasicDataAttribute;
import org.openmuc.openiec61850.Fc;
import org.openmuc.openiec61850.FcModelNode;
import org.openmuc.openiec61850.ModelNode;

import java.io.Serializable;

public class ModelNodeInfo implements Serializable, Comparable<ModelNodeInfo> {

    private static final long serialVersionUID = 1L;
    private final String name;
    private final Fc fc;
    private final byte dataType;
    private final String reference;

    public ModelNodeInfo(ModelNode node) {
        this.name = node.getName();
        this.reference = node.getReference().toString();
        // Only functional-constraint nodes carry an Fc, and all others keep null. Nodes that are
        // not basic attributes get data type -1.
        if (node instanceof FcModelNode) {
            FcModelNode fcModelNode = (FcModelNode) node;
            this.fc = fcModelNode.getFc();
        } else {
            this.fc = null;
        }
        if (node instanceof BasicDataAttribute) {
            this.dataType = BDAHandlers.getDataType((BasicDataAttribute) node);
        } else {
            this.dataType = -1;
        }
        this.modelNode = node;
    }

    public String getName() {
        return name;
    }

    public Fc getFc() {
        return fc;
    }

    public byte getDataType() {
        return dataType;
    }

    public String getReference() {
        return reference;
    }

    @Override
    public int compareTo(ModelNodeInfo o) {
        // Ordering, equality and the hash use only the reference string. Two infos for
        // IED1LD0/MMXU1.TotW.mag.f are equal even when they come from different model instances.
        return reference.compareTo(o.reference);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ModelNodeInfo)) {
            return false;
        }
        return this.compareTo((ModelNodeInfo) obj) == 0;
    }

    @Override
    public int hashCode() {
        return reference.hashCode();
    }

    @Override
    public String toString() {
        return reference;
    }
    /**
     * Transient, so it is null after deserialization until setModelNode attaches a node.
     */
    private transient ModelNode modelNode = null;

    public ModelNode getModelNode() {
        return modelNode;
    }

    public void setModelNode(ModelNode node) {
        this.modelNodeSet = true;
        this.modelNode = node;
    }
    /**
     * Only setModelNode raises this flag. The constructor stores its node directly and leaves the
     * flag false, and the flag is false again after deserialization.
     */
    private transient boolean modelNodeSet = false;

    public boolean isModelNodeSet() {
        return modelNodeSet;
    }
}

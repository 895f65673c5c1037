/*
 * Describes one node of an OPC UA server's address space as found while browsing, keeping its
 * ancestors' browse names so it can be shown as a dotted path. An instance built without a
 * reference description stands for the root folder, and each child is built from its parent plus
 * the reference leading to it. Identity, ordering and hashing rest only on browse name, node id
 * string and folder flag. The transient fields hold per-session state set through the setters and
 * are lost on serialization, while the last read value is kept.
 */
package com.norsavia.datalinks.opcua;

import com.norsavia.common.Data;

import java.io.Serializable;
import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;

public class NodeInfo implements Serializable, Comparable<NodeInfo>{
	
	private static final long serialVersionUID = 1L;
	private final String[] parentBrowseNames;
	private final String browseName;
	private final String nodeId;
	private final boolean folder;
	
	/**
	 * The parent's ancestry plus the parent's own browse name become this node's ancestry. A null
	 * or blank-named parent (the root) starts an empty list, so root → "Objects" → "Plant" →
	 * "Temp" gives Temp the parents ["Objects", "Plant"].
	 */
	public NodeInfo(NodeInfo parent, ReferenceDescription rd, NodeId nodeId) {
		
		if(parent == null || parent.browseName.trim().isEmpty()){ 
			this.parentBrowseNames = new String[0];
		}else{
			parentBrowseNames = new String[parent.parentBrowseNames.length + 1];
			System.arraycopy(parent.parentBrowseNames, 0, parentBrowseNames, 0, parent.parentBrowseNames.length);
			parentBrowseNames[parentBrowseNames.length-1] = parent.browseName;
		}
		if(rd != null) {
			this.browseName = rd.getBrowseName().getName();
			this.nodeId = nodeId.toParseableString();
			// A node counts as a folder when it was reached by a forward reference and is not a
			// Variable, so objects and views are treated as browsable too.
			this.folder = rd.getIsForward() && rd.getNodeClass().getValue() != NodeClass.Variable.getValue();
			// displayName is only set here; a root instance leaves it null.
			this.displayName = (rd.getDisplayName() == null) ? null : rd.getDisplayName().getText();
		}else{
			this.browseName = "";
			this.nodeId = Identifiers.RootFolder.toParseableString();
			this.folder = true;
		}
	}

	public String[] getParentBrowseNames(){	
		return parentBrowseNames;
	}	
	
	/**
	 * Joins the ancestors and the browse name with dots. For example, ["Objects", "Plant"] and
	 * "Temp" give "Objects.Plant.Temp", and a node with no ancestors returns its browse name
	 * alone.
	 */
	public String getFullPathName(){
		if(parentBrowseNames != null){
			StringBuilder strBuff = new StringBuilder();
			for(String parName : parentBrowseNames){
				strBuff
					.append(parName)
					.append(".");
			}
			strBuff.append(browseName);
			return strBuff.toString();
		}else{
			return browseName;
		}
	}

	/**
	 * Cached by getPath; because it is transient, it is rebuilt after deserialization.
	 */
	private transient String[] path = null;
	private transient String displayName;
	private transient String description;
	private transient NodeId uaNodeId;
	private transient BuiltinDataType builtinType;
	private transient int valueRank;
	private transient boolean arrayValue;
	private transient byte griffinValueType;
	private transient String unsupportedReason;
	private transient boolean typeMismatchReported;
	private transient boolean resolved;
	private transient long nextResolveAttemptTime;
	private transient boolean validNode;
	/**
	 * Not transient, so the last value read is serialized along with the node.
	 */
	private Data lastReadValue;

	/**
	 * Builds the ancestors followed by the browse name once and caches the array, so every caller
	 * gets the same array instance.
	 */
	public String[] getPath() {
		if(path != null){
			return path;
		}
		if(parentBrowseNames != null && parentBrowseNames.length > 0){
			path = new String[parentBrowseNames.length + 1];
			System.arraycopy(parentBrowseNames, 0, path, 0, parentBrowseNames.length);
			path[parentBrowseNames.length] = browseName;
		}else{
			path = new String[1];
			path[0] = browseName;
		}
		return path;
	}
	
	public String getBrowseName() {
		return browseName;
	}

	public String getNodeId() {
		return nodeId;
	}

	public boolean isFolder() {
		return folder;
	}
	
	public String getDisplayName() {
		// Returns null when the display name adds nothing beyond the browse name, letting callers
		// fall back to the browse name.
		if(displayName == null || displayName.trim().isEmpty() || displayName.equals(browseName)){
			return null;
		}
		return displayName;
	}

	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		// Blank text is stored as null, and any other text is trimmed first.
		this.description = (description == null || description.trim().isEmpty()) ? null : description.trim();
	}

	@Override
	public int compareTo(NodeInfo o) {		
		// Compares browse name, then node id, then folder flag, so zero means all three match, and
		// equals depends on that zero (hashCode on the same three fields).
		int c = (this.browseName.compareTo(o.browseName) != 0) ? this.browseName.compareTo(o.browseName) : this.nodeId.compareTo(o.nodeId);
		// When only the folder flag differs, the result is 1 whichever side is the folder.
		return (c != 0) ? c : (this.folder == o.folder ? 0 : 1);
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof NodeInfo)){
			return false;
		}
		return compareTo((NodeInfo) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that compareTo checks, so nodes that compare equal hash
		// alike.
		return Objects.hash(browseName, nodeId, folder);
	}
	
	@Override
	public String toString(){
		return browseName;
	}

	/**
	 * Parsed lazily from the stored string and cached; after deserialization it is parsed again on
	 * first use.
	 */
	public NodeId getUaNodeId() {
		if (uaNodeId == null) {
			uaNodeId = NodeId.parse(nodeId);
		}
		return uaNodeId;
	}

	public BuiltinDataType getBuiltinType() {
		return builtinType;
	}

	public void setBuiltinType(BuiltinDataType builtinType) {
		this.builtinType = builtinType;
	}

	public int getValueRank() {
		return valueRank;
	}

	public void setValueRank(int valueRank) {
		this.valueRank = valueRank;
	}

	public boolean isArrayValue() {
		return arrayValue;
	}

	public void setArrayValue(boolean arrayValue) {
		this.arrayValue = arrayValue;
	}

	public byte getGriffinValueType() {
		return griffinValueType;
	}

	public void setGriffinValueType(byte griffinValueType) {
		this.griffinValueType = griffinValueType;
	}

	public String getUnsupportedReason() {
		return unsupportedReason;
	}

	public void setUnsupportedReason(String unsupportedReason) {
		this.unsupportedReason = unsupportedReason;
	}

	public boolean isTypeMismatchReported() {
		return typeMismatchReported;
	}

	public void setTypeMismatchReported(boolean typeMismatchReported) {
		this.typeMismatchReported = typeMismatchReported;
	}

	public boolean isResolved() {
		return resolved;
	}

	public void setResolved(boolean resolved) {
		this.resolved = resolved;
	}

	public long getNextResolveAttemptTime() {
		return nextResolveAttemptTime;
	}

	public void setNextResolveAttemptTime(long nextResolveAttemptTime) {
		this.nextResolveAttemptTime = nextResolveAttemptTime;
	}

	public boolean isValidNode() {
		return validNode;
	}

	public void setValidNode(boolean validNode) {
		this.validNode = validNode;
	}

	public Data getLastReadValue() {
		return lastReadValue;
	}

	public void setLastReadValue(Data lastReadValue) {
		this.lastReadValue = lastReadValue;
	}
	
	
}

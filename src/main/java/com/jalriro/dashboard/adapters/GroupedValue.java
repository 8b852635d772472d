/*
 * Plain holder for one named value plus the id and name of its group; the adapter in this package
 * subclasses it and sets the protected name directly for group headers.
 */
package com.jalriro.dashboard.adapters;

public class GroupedValue {
	private long mId;
	protected String mName;
	private String mValue;
	private long mGroupId;
	private String mGroupName;

	public GroupedValue() {
		this(0, 0, null, null, null);
	}

	public GroupedValue(long id, long groupId, String name, String groupName, String value) {
		mId = id;
		mGroupId = groupId;
		mName = name;
		mGroupName = groupName;
		mValue = value;
	}

	public long getGroupId() {
		return mGroupId;
	}

	public String getGroupName() {
		return mGroupName;
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}
}

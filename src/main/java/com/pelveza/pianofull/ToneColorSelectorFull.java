/*
 * Builds a two-level tone list for an ExpandableListView from sixteen instrument groups, each
 * filled from a string-array resource, and also copies every tone name into one flat array in load
 * order. For each group, addToneSet appends the group and child rows and records where the next
 * group starts in that flat order. getPos uses those offsets to turn a clicked group and child
 * position into a single tone index, which getToneName then looks up. Click handling is supplied
 * by the caller through setOnChildClickListener.
 */
package com.pelveza.pianofull;

import android.content.Context;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToneColorSelectorFull {
	Context mContext;
	/**
	 * Map key shared by group and child rows; the adapter binds it to android.R.id.text1 in both
	 * row layouts.
	 */
	String TITLE = "TITLE";
	int mGroupCount;
	/**
	 * Running total of tones across all groups added so far, which is also the next free slot in
	 * mToneColorName.
	 */
	int mChildCount;
	/**
	 * Start offset of each group in the flat list. Entry 0 keeps its default of 0, and entry g is
	 * written right after group g-1 is added, so sixteen groups fill entries 1 to 16 of the 17
	 * slots.
	 */
	int[] mGroupPosition;
	String[] mToneColorName;
	ExpandableListAdapter mToneColorSelectAdapter;
	ExpandableListView mToneColorSelectView;
	KeyboardContainer mKeyboardContainer;

	public ToneColorSelectorFull(Context context, ExpandableListView listview) {
		mContext = context;
		mToneColorSelectView = listview;

		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
		mChildCount = 0;
		mGroupCount = 0;
		mGroupPosition = new int[17];
		// Fixed capacity: the string arrays together must not hold more entries than this, or
		// addToneSet throws ArrayIndexOutOfBoundsException.
		mToneColorName = new String[128];

		String[] tonelist = context.getResources().getStringArray(R.array.piano);
		addToneSet("Piano", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.chromatic_percussion);
		addToneSet("Chromatic Percussion", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.organ);
		addToneSet("Organ", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.guitar);
		addToneSet("Guitar", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.bass);
		addToneSet("Bass", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.strings);
		addToneSet("Strings", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.ensemble);
		addToneSet("Ensemble", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.brass);
		addToneSet("Brass", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.reed);
		addToneSet("Reed", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.pipe);
		addToneSet("Pipe", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.synth_lead);
		addToneSet("Synth Lead", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.synth_pad);
		addToneSet("Synth Pad", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.synth_effect);
		addToneSet("Synth Effects", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.ethnic);
		addToneSet("Ethnic", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.percussive);
		addToneSet("Percussive", tonelist, groupData, childData);

		tonelist = context.getResources().getStringArray(R.array.sound_effects);
		addToneSet("Sound Effects", tonelist, groupData, childData);

		// Group and child rows use the same built-in one-line layout, each showing its TITLE
		// value.
		mToneColorSelectAdapter = new SimpleExpandableListAdapter(
				mContext,
				groupData,
				android.R.layout.simple_expandable_list_item_1,
				new String[] { TITLE },
				new int[] { android.R.id.text1 },
				childData,
				android.R.layout.simple_expandable_list_item_1,
				new String[] { TITLE }, new int[] { android.R.id.text1 });
		mToneColorSelectView.setAdapter(mToneColorSelectAdapter);
	}

	public void setOnChildClickListener(ExpandableListView.OnChildClickListener listener) {
		mToneColorSelectView.setOnChildClickListener(listener);
	}
	
	/**
	 * For example, if the first group held 8 tones, mGroupPosition[1] is 8, so group 1, child 2
	 * maps to flat index 10.
	 */
	public int getPos(int group_pos, int child_pos) {
		return mGroupPosition[group_pos] + child_pos;
	}
	
	public String getToneName(int pos) {
		return mToneColorName[pos];
	}
	public void setVisibility(int visibility) {
		mToneColorSelectView.setVisibility(visibility);
	}

	private void addToneSet(
			String name, 
			String[] list,
			List<Map<String, String>> groupData,
			List<List<Map<String, String>>> childData
	) {
		Map<String, String> curGroupMap = new HashMap<String, String>();
		curGroupMap.put(TITLE, name);
		groupData.add(curGroupMap);

		int n = list.length;
		List<Map<String, String>> children = new ArrayList<Map<String, String>>();
		for (int i = 0; i < n; i++) {
			Map<String, String> curChildMap = new HashMap<String, String>();
			curChildMap.put(TITLE, list[i]);
			mToneColorName[mChildCount++] = list[i];
			children.add(curChildMap);
		}
		childData.add(children);
		// Start index of the next group in the flat tone list
		mGroupPosition[++mGroupCount] = mChildCount;
	}
}

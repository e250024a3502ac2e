/*
 * Abstract contract for a two-level list: groups that carry a MyLists value and children that
 * carry a Tasks value, each with a pinned flag and display text. Items are addressed by group
 * position and by child position within the group. Subclasses implement moves, removals and a
 * one-step undo of the last removal that returns a long.
 */
package com.melsalin.zala.adaptors;

import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.Tasks;

public abstract class AbstractExpandableDataProvider {
    public static abstract class BaseData {
        public abstract boolean isPinned();

        public abstract void setPinned(boolean pinned);

        public abstract String getText();
    }

    public static abstract class GroupData extends BaseData {
        public abstract boolean isSectionHeader();
        public abstract long getGroupId();
        public abstract int getType();
        public abstract void setType(int type);
        public abstract MyLists getListData();
        public abstract void setListData(MyLists newList);
    }

    public static abstract class ChildData extends BaseData {
        public abstract long getChildId();
        public abstract Tasks getTaskData();
        public abstract void setTaskData(Tasks newTask);
    }

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract GroupData getGroupItem(int groupPosition);

    public abstract ChildData getChildItem(int groupPosition, int childPosition);

    public abstract void moveGroupItem(int fromGroupPosition, int toGroupPosition);

    /**
     * Moves a child to another position, possibly under a different group, so both the source and
     * the target group positions are needed.
     */
    public abstract void moveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition);

    public abstract void removeGroupItem(int groupPosition);

    public abstract void removeChildItem(int groupPosition, int childPosition);

    // for undoing the last item removal
    public abstract long undoLastRemoval();
}

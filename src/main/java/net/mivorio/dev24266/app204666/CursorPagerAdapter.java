/*
 * Fragment pager adapter backed by a database cursor. Page count, fragments and item ids come from
 * the cursor's rows, and the subclass's createFragment builds each page after the cursor is moved
 * to that row. Each instantiated page object is recorded against its row's _id, and
 * getItemPosition looks that id up in positionMap to report where the page now belongs, or
 * POSITION_NONE. A null cursor makes the adapter empty.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class CursorPagerAdapter extends FragmentPagerAdapter {

    /**
     * Maps row ids to current page positions. While it is null, getItemPosition reports
     * POSITION_NONE for every page.
     */
    protected SparseIntArray positionMap;
    protected boolean cursorValid;
    protected Cursor cursor;
    protected int idColumn;
    protected Context context;
    protected HashMap objectPositions = new HashMap();

    public CursorPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
        super(fm);
        cursorValid = (cursor != null);
        this.cursor = cursor;
        this.context = context;
        // getColumnIndexOrThrow fails at construction if the cursor has no _id column; -1 marks
        // the no-cursor case.
        idColumn = cursorValid ? cursor.getColumnIndexOrThrow("_id") : -1;
    }

    public abstract Fragment createFragment(Context context, Cursor data);

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the entry keeps the id map from holding destroyed pages.
        objectPositions.remove(object);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        if (cursorValid) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public Fragment getItem(int position) {
        if (cursorValid) {
            // The cursor is moved first so createFragment reads the requested row; the result of
            // the move is not checked here.
            cursor.moveToPosition(position);
            return createFragment(context, cursor);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        if (cursorValid && cursor.moveToPosition(position)) {
            // The row's _id becomes the item id; if the move fails, the default id from the
            // superclass is used.
            return cursor.getInt(idColumn);
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages that were never instantiated through this adapter, or were destroyed, have no id
        // and report POSITION_NONE.
        Integer id = (Integer) objectPositions.get(object);
        if (id == null || positionMap == null) return PagerAdapter.POSITION_NONE;
        return positionMap.get(id, PagerAdapter.POSITION_NONE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        if (!cursorValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        int id = cursor.getInt(idColumn);

        Object object = super.instantiateItem(container, position);
        // Records the id against the returned object so getItemPosition can find the page's row
        // later.
        objectPositions.put(object, id);
        return object;
    }

}

// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry
// here serves: a small working replacement with only the members the app uses.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows reveal a menu (made by the {@link SwipeMenuCreator}) when swiped
 * horizontally: a swipe in the set direction opens the row's menu, the other way closes it.
 * Each row is the adapter's view beside a strip of the menu's items; a click on an item calls
 * the {@link OnMenuItemClickListener} with (adapter position, menu, item index).
 */
public class SwipeMenuListView extends ListView {

    /** Swipe to the left to open; the menu sits at the row's right end. */
    public static final int DIRECTION_LEFT = 1;
    /** Swipe to the right to open; the menu sits at the row's left end. */
    public static final int DIRECTION_RIGHT = -1;

    public interface OnMenuItemClickListener {
        /** @return true to keep the menu open */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private int direction = DIRECTION_LEFT;
    private int openPosition = INVALID_POSITION;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setSwipeDirection(int direction) {
        this.direction = direction;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = INVALID_POSITION;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** Opens the menu of the row at this position (closing any other). */
    public void smoothOpenMenu(int position) {
        // The menu appears at once by visibility, with no slide; the library's row animates open.
        openPosition = position;
        showOpenMenu();
    }

    private void closeMenu() {
        openPosition = INVALID_POSITION;
        showOpenMenu();
    }

    private void showOpenMenu() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof MenuRow) {
                MenuRow row = (MenuRow) getChildAt(i);
                row.menuView.setVisibility(row.position == openPosition ? VISIBLE : GONE);
            }
        }
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        return downPosition != INVALID_POSITION && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        int position = pointToPosition((int) downX, (int) downY);
        downPosition = position == INVALID_POSITION ? position : position - getHeaderViewsCount();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!swiping && isHorizontalSwipe(ev)) {
                    swiping = true;
                    // the list itself must not take this touch as a click or a press
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        swiping = false;
                        // Any horizontal move past the touch slop decides here, on release, and
                        // the row never follows the finger. The library's row tracks the drag and
                        // opens only past half the menu width or on a fling. For example, with
                        // DIRECTION_LEFT (1), a release 40 px left of the down point gives -40 * 1
                        // < 0, so the menu opens.
                        if ((ev.getX() - downX) * direction < 0) {
                            smoothOpenMenu(downPosition);
                        } else if (downPosition == openPosition) {
                            closeMenu();
                        }
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void clickMenuItem(int position, SwipeMenu menu, int index) {
        if (onMenuItemClickListener == null
                || !onMenuItemClickListener.onMenuItemClick(position, menu, index)) {
            closeMenu();
        }
    }

    /** A row: the adapter's view beside the strip of menu items. */
    private static final class MenuRow extends LinearLayout {
        final LinearLayout menuView;
        View content;
        int position;

        MenuRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            menuView = new LinearLayout(context);
            menuView.setOrientation(HORIZONTAL);
        }
    }

    /** Wraps the app's adapter, putting each of its views into a MenuRow. */
    private final class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : new MenuRow(getContext());
            row.removeAllViews();
            row.content = adapter.getView(position, row.content, parent);
            row.addView(row.content, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            // A new SwipeMenu is built and the creator is called on every getView, recycled rows
            // included; the library builds a row's menu once, when it makes the row.
            final SwipeMenu menu = new SwipeMenu(getContext());
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            row.menuView.removeAllViews();
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = items.get(i);
                TextView title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                title.setText(item.getTitle());
                if (item.getTitleSize() > 0) {
                    title.setTextSize(item.getTitleSize());
                }
                title.setTextColor(item.getTitleColor());
                title.setBackground(item.getBackground());
                title.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickMenuItem(position, menu, index);
                    }
                });
                row.menuView.addView(title, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            row.addView(row.menuView, direction == DIRECTION_RIGHT ? 0 : 1,
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            // A closed menu is GONE, so the content takes the whole width, and an open one shrinks
            // the content beside it. The library instead slides the content over a menu that is
            // always laid out.
            row.menuView.setVisibility(position == openPosition ? VISIBLE : GONE);
            row.position = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}

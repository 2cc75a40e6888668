/*
 * Wraps a TableView and acts as its data source: the constructor installs an anonymous
 * TableView.TableDataSource that forwards each table query to an overridable method here.
 * Subclasses supply item counts, columns, item types, spans and cells through the abstract
 * methods, and may override the defaults for headers, footers, labels and item actions. The
 * context is held only weakly. After release() tears down the table, getContext, getView and
 * asView all return null. The lifecycle hooks are empty.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

abstract class MeterBaseView {

    /**
     * Weak so that this object alone does not keep the Context reachable; getContext returns null
     * once the Context is collected or after release.
     */
    private WeakReference<Context> contextRef;
    private TableView view;

    Context getContext() {
        if (contextRef != null) {
            return contextRef.get();
        }
        else {
            return null;
        }
    }

    MeterBaseView(Context context) {
        contextRef = new WeakReference<>(context);
        view = new TableView(context);
        // The table forwards every data source query to this view's overridable methods
        view.setDataSource(new TableView.TableDataSource() {
            @Override
            boolean canSelectItem(int row, int col) {
                return canSwipe(row, col);
            }

            @Override
            TableCell bindItem(int row, int col, TableCell cell) {
                return resolveItem(row, col, cell);
            }

            @Override
            int getSpanCount() {
                return columnCount();
            }

            @Override
            int getItemCount() {
                return itemCount();
            }

            @Override
            int getItemType(int row) {
                return itemTypeAt(row);
            }

            // Qualified with MeterBaseView.this because an unqualified bindItem here would resolve
            // to the data source's own bindItem(int, int, TableCell). That call would loop back
            // into resolveItem instead of reaching the subclass hook.
            @Override
            void onItemUpdated(int row, int col, TableCell cell) {
                MeterBaseView.this.bindItem(row, col, cell);
            }
            
            @Override
            String getItemTitle(int index) {
                return labelAt(index);
            }

            @Override
            String getItemSubtitle(int column) {
                return tooltipAt(column);
            }

            @Override
            boolean canMoveItem(int index, int col, TableCell item) {
                return acceptItem(index, col, item);
            }

            // Section-header queries go to isItemEnabled, which returns false by default, so no
            // row is a section header unless a subclass overrides it.
            @Override
            boolean isSectionHeader(int index) {
                return isItemEnabled(index);
            }

            @Override
            int getPosition(int itemType, int column) {
                return measureSpan(itemType, column);
            }

            @Override
            View getHeaderView(int column) {
                return viewAt(column);
            }

            @Override
            View getFooterView(int column) {
                return footerAt(column);
            }
        });
    }

    void onStart() {
    }

    void onStop() {
    }

    void onResume() {
    }

    void onPause() {
    }

    void release() {
        contextRef = null;

        // The null check lets release run more than once; a second call finds view already null
        // and skips the table release.
        if (view != null) {
            view.release();
            view = null;
        }
    }

    TableView getView()
    {
        return view;
    }

    View asView()
    {
        return view;
    }

    abstract TableCell resolveItem(int index, int col, TableCell reuse);
    void bindItem(int index, int col, TableCell item) {}

    View viewAt(int col) {
        return null;
    }
    String labelAt(int index) {
        return null;
    }
    View footerAt(int col) {
        return null;
    }
    String tooltipAt(int column) {
        return null;
    }

    boolean canSwipe(int index, int col) {
        return true;
    }

    boolean acceptItem(int index, int col, TableCell item) {
        return false;
    }

    abstract int itemCount();

    abstract int columnCount();

    abstract int itemTypeAt(int index);

    boolean isItemEnabled(int index) {
        return false;
    }

    abstract int measureSpan(int itemType, int column);
}

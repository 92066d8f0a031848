/*
 * A table column header that lets the user drag its right edge to change the column width. When a
 * browser event reaches the header and no helper is active, a HeaderHelper lays a thin resize
 * handle over the cell and previews every native event on the page. A mousedown on the handle
 * starts a ColumnResizeHelper, which cancels all events until mouseup and then reports the new
 * width to columnResized. The current field holds at most one active helper and is cleared when
 * the handle is removed, so a later event can show a fresh one.
 */
package com.branovia.vmanage.server.client.widgets.resize;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.SpanElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.Header;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.RootPanel;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;

/**
 * A {@link Header} that supports resizing.
 *
 * @param <T> the row type
 */
public abstract class ResizableHeader<T> extends Header<CColumnConfiguration> {

    private static final ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    private static final String RESIZE_tt = messages.resizeResizeTooltip();
    private static final Style.Cursor resizeCursor = Style.Cursor.E_RESIZE;

    private static final String MOVE_CURSOR = "globalMoveCursor";
    /**
     * The smallest width in pixels passed to columnResized, so dragging left of the column start
     * never yields a zero or negative width.
     */
    private static final int MINIMUM_COLUMN_WIDTH = 10;
    private final CColumnConfiguration<T> columnConfiguration;


    /**
     * Helper interface to notify that a drag event has finished.
     */
    interface IDragCallback {
        void dragFinished();
    }

    private final Document document = Document.get();
    private final AbstractCellTable<T> table;
    protected final Column<T, ?> column;
    /**
     * Non-null while a handle is shown, which stops a second overlay from being created for the
     * same header.
     */
    private ResizableHeader<T>.HeaderHelper current;

    /**
     * Construct a new {@link ResizableHeader}.
     *
     * @param table  the table containing the {@link Column}
     * @param column the {@link Column} associated with this header
     */
    public ResizableHeader(Cell<CColumnConfiguration> cell, AbstractCellTable<T> table, Column<T, ?> column, CColumnConfiguration<T> columnConfiguration) {
        super(cell);
        // Only table and column are checked, because columnResized relies on both.
        if (table == null || column == null) {
            throw new NullPointerException();
        }
        this.columnConfiguration = columnConfiguration;
        this.column = column;
        this.table = table;
    }

    @Override
    public CColumnConfiguration<T> getValue() {
        return columnConfiguration;
    }

    @Override
    public void onBrowserEvent(Cell.Context context, Element target, NativeEvent event) {
        // The first event on the header creates the handle. Later events are ignored until the
        // helper clears current.
        if (current == null) {
            current = new HeaderHelper(target, event);
        }
    }

    private class ColumnResizeHelper implements Event.NativePreviewHandler {

        /**
         * The handler is registered as the object is built, so constructing the helper alone
         * starts capturing page events and no other reference to it is kept.
         */
        private final HandlerRegistration handler = Event.addNativePreviewHandler(this);
        private final IDragCallback dragCallback;
        private final int initialWidth;
        private final int initialLeft;

        private ColumnResizeHelper(IDragCallback dragCallback, int initialLeft, int initialRight) {
            this.dragCallback = dragCallback;
            this.initialLeft = initialLeft;
            // The width at drag start, taken from the header cell's page edges. For example, left
            // 100 and right 180 give 80.
            this.initialWidth = initialRight - initialLeft;
        }

        @Override
        public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
            // Every previewed event is cancelled during the drag, so other handlers and text
            // selection don't react to the pointer.
            NativeEvent nativeEvent = getEventAndPreventPropagation(event);
            int clientX = nativeEvent.getClientX();
            String eventType = nativeEvent.getType();

            if ("mouseup".equals(eventType)) {
                RootPanel.get().removeStyleName(MOVE_CURSOR);
                handler.removeHandler();
                dragCallback.dragFinished();
                // The helper unregisters and the handle is removed before the resize is reported.
                // The new width is the pointer's distance from the header's left edge, clamped.
                // For example, with left 100, a mouseup at 250 gives 150, while a mouseup at 105
                // gives 5, which is raised to 10.
                columnResized(initialWidth, Math.max(clientX - initialLeft, MINIMUM_COLUMN_WIDTH));
            }
        }
    }

    private static NativeEvent getEventAndPreventPropagation(Event.NativePreviewEvent event) {
        NativeEvent nativeEvent = event.getNativeEvent();
        nativeEvent.preventDefault();
        nativeEvent.stopPropagation();
        return nativeEvent;
    }


    private class HeaderHelper implements Event.NativePreviewHandler, IDragCallback {

        private final HandlerRegistration handler = Event.addNativePreviewHandler(this);
        /**
         * True from a mousedown on the handle until dragFinished. It keeps a mouseover elsewhere
         * from removing the handle mid-drag.
         */
        private boolean dragging;
        private final Element source;
        final Element mover;
        final Element right;

        public HeaderHelper(Element target, NativeEvent event) {
            source = target;
            event.preventDefault();
            event.stopPropagation();
            mover = document.createDivElement();

            // The header's right edge within its offset parent. For example, offsetLeft 100 and
            // width 80 give 180, and the handle is placed at 176, inside the cell.
            int leftBound = source.getOffsetLeft() + source.getOffsetWidth();

            right = createSpanElement(RESIZE_tt, resizeCursor, leftBound - RESIZE_HANDLE_WIDTH);
            mover.appendChild(right);
            source.appendChild(mover);
        }

        private SpanElement createSpanElement(String title, Style.Cursor cursor, double left) {
            SpanElement span = document.createSpanElement();
            span.setAttribute("title", title);

            Style style = span.getStyle();

            style.setCursor(cursor);
            style.setPosition(Style.Position.ABSOLUTE);
            style.setZIndex(10);
            style.setBottom(0, Style.Unit.PX);
            // The height and top copy the header cell, so the handle covers its full height.
            style.setHeight(source.getOffsetHeight(), Style.Unit.PX);
            style.setTop(source.getOffsetTop(), Style.Unit.PX);
            style.setWidth(RESIZE_HANDLE_WIDTH, Style.Unit.PX);

            style.setLeft(left, Style.Unit.PX);

            return span;
        }

        @Override
        public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
            NativeEvent nativeEvent = event.getNativeEvent();
            Element target = nativeEvent.getEventTarget().cast();
            String eventType = nativeEvent.getType();

            // Only events aimed at the handle span itself, compared by identity, can start a drag.
            if (target == right) {
                if ("mousedown".equals(eventType)) {
                    RootPanel.get().addStyleName(MOVE_CURSOR);
                    // Both preview handlers now receive the events. This one passes this as the
                    // callback, so the drag helper can end it on mouseup.
                    new ColumnResizeHelper(this, source.getAbsoluteLeft(), source.getAbsoluteRight());
                    dragging = true;
                }
            } else {
                // A mousedown or click anywhere else dismisses the handle. A mouseover elsewhere
                // dismisses it only when no drag is running, so moving the pointer off the header
                // hides it.
                if ("mousedown".equals(eventType) || "click".equals(eventType)) {
                    cleanUp();
                } else if (!dragging && "mouseover".equals(eventType)) {
                    cleanUp();
                }
            }
        }

        /**
         * Unregisters the handler, detaches the overlay and clears current so the next header
         * event can build a new helper.
         */
        private void cleanUp() {
            handler.removeHandler();
            mover.removeFromParent();
            current = null;
        }

        @Override
        public void dragFinished() {
            dragging = false;
            cleanUp();
        }

    }

    /**
     * Override this method to persist column width changes or to update other columns associated with this
     * {@link ResizableHeader}.
     */
    protected void columnResized(int initialWidth, int newWidth) {
        // The width is applied as a CSS pixel string, for example 150 becomes "150px".
        // initialWidth is not used here and is passed for overrides.
        table.setColumnWidth(column, newWidth + "px");
    }

    private static final int RESIZE_HANDLE_WIDTH = 4;

}

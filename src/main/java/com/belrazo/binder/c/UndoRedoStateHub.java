/*
 * Keeps one shared undo/redo history of annotation snapshots and replays it on the board page.
 * record stores a copy of an item tagged with an undo type and a group id, and drops any redo
 * tail. undo and redo move currentIndex across one whole group at a time. For each entry they
 * delete a page element, recreate it from its stored SVG, or swap states with the live item found
 * through the SvgElementsSource. A board page must be set before undo or redo do anything, and the
 * listener receives the new enabled flags after each record, undo and redo.
 */
package com.belrazo.binder.c;

import android.graphics.RectF;

import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.overlay.EditorState;
import com.svg.annotation.AnnotationItem;
import com.svg.annotation.SvgElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UndoRedoStateHub
{
    /**
     * restoreItem returns this when nothing was restored. Callers only union it into their own
     * rect, and an empty rect adds nothing there.
     */
    private static final RectF EMPTY_RECT = new RectF();
    private static final UndoRedoStateHub INSTANCE = new UndoRedoStateHub();
    /**
     * Count of applied entries. Positions below it can be undone; positions from it up to the
     * stack size can be redone.
     */
    private int currentIndex;
    private List<SvgElement> undoStack = new ArrayList();
    /**
     * A list of distinct strings kept beside the history. undo and redo never read it, and clear
     * empties it too.
     */
    private List<String> keys = new ArrayList();
    private BasePage boardPage;
    private SvgElementsSource svgSource;
    private UndoRedoListener listener;

    private UndoRedoStateHub() {}

    public void setSvgSource(SvgElementsSource svgSource)
    {
        this.svgSource = svgSource;
    }

    public void setListener(UndoRedoListener listener)
    {
        this.listener = listener;
    }

    public static UndoRedoStateHub getInstance()
    {
        return INSTANCE;
    }

    public void setBoardPage(BasePage boardPage)
    {
        this.boardPage = boardPage;
    }

    public BasePage getBoardPage()
    {
        return this.boardPage;
    }

    private List<AnnotationItem> getSvgElements()
    {
        if (this.svgSource == null) {
            return null;
        }
        return this.svgSource.getAllSVGElements();
    }

    public void clear()
    {
        this.undoStack.clear();
        // clear does not notify the listener, so the last reported enabled flags stay until the
        // next record, undo or redo.
        this.currentIndex = 0;
        this.keys.clear();
    }

    private AnnotationItem copyOf(AnnotationItem item)
    {
        // Returns null when clone fails or yields null. A failing copyFrom is only logged, and the
        // bare clone is still returned.
        AnnotationItem copy = null;
        try
        {
            copy = (AnnotationItem)item.clone();
            if (copy == null) {
                return copy;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return copy;
        }
        try
        {
            copy.copyFrom(item);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return copy;
    }

    public void record(AnnotationItem item, SvgElement.UndoType undoType)
    {
        // The group id is the position the entry is about to take, so a lone record forms its own
        // group.
        record(item, undoType, this.currentIndex);
    }

    public void recordAll(List<AnnotationItem> items, SvgElement.UndoType undoType)
    {
        if (items == null) {
            return;
        }
        // Captured once, so every item in the batch shares the position of the first entry as its
        // group id. With currentIndex 4 and three items, entries 4 to 6 get group 4, currentIndex
        // ends at 7, and one undo reverts all three.
        int i = this.currentIndex;
        Iterator<AnnotationItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            record(iterator.next(), undoType, i);
        }
    }

    public void record(AnnotationItem item, SvgElement.UndoType undoType, int groupId)
    {
        if (item == null) {
            return;
        }
        AnnotationItem copy = copyOf(item);
        // The copy is made before the type check. Any type other than added, removed or update is
        // dropped without touching the stack.
        if ((copy == null) || ((undoType != SvgElement.UndoType.kUndoTypeAdded) && (undoType != SvgElement.UndoType.kUndoTypeRemoved) && (undoType != SvgElement.UndoType.kUndoTypeUpdate))) {
            return;
        }
        // Drop the redo entries beyond the current position
        int i = this.undoStack.size();
        // Recording after an undo discards the redo tail. With size 5 and currentIndex 3,
        // positions 4 and 3 are removed, the copy is added at 3, and currentIndex becomes 4.
        while (i > this.currentIndex)
        {
            this.undoStack.remove(i - 1);
            i -= 1;
        }
        copy.groupId = groupId;
        copy.setUndoType(undoType);
        this.undoStack.add(copy);
        this.currentIndex = this.undoStack.size();
        notifyListener();
    }

    private SvgElement updateItem(BasePage page, SvgElement element)
    {
        SvgElement restored = null;
        // Returns null unless the page, the element and its page element are all present and the
        // page creates a new element.
        if ((page != null) && (element != null) && (element.pageElement != null))
        {
            PageElement pageElement;
            // A plain element is rebuilt from its SVG alone. A composite one also passes its
            // collected attribute names and values, plus its source's element type, or the
            // undefined type when it has no source.
            if (!element.isComposite())
            {
                pageElement = page.createPageElement(element.pageElement.getSvgContent());
            }
            else
            {
                ArrayList<String> names = new ArrayList<String>();
                ArrayList<String> values = new ArrayList<String>();
                element.collectAttributes(names, values);
                pageElement = page.createPageElementWithResources(element.pageElement.getSvgContent(), element.getSource() != null ? element.getSource().getElementType() : BinderTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED, names, values);
            }
            if (pageElement != null)
            {
                try
                {
                    restored = (SvgElement)element.clone();
                }
                catch (CloneNotSupportedException e)
                {
                    e.printStackTrace();
                    restored = null;
                }
                // The clone takes the new page element and replaces the stored entry. The next
                // undo or redo of this entry then deletes or recreates the element now on the
                // page, not the old one. It is marked erased while the eraser tool is active.
                if (restored != null)
                {
                    element.copyFrom(restored);
                    restored.pageElement = pageElement;
                    restored.setUndoType(element.getUndoType());
                    restored.groupId = element.groupId;
                    if (EditorState.getInstance().getToolType() == ToolType.Eraser) {
                        restored.erased = true;
                    }
                    // indexOf matches by equals. If the entry is no longer found, the stack is
                    // left as it is.
                    int i = this.undoStack.indexOf(element);
                    if (i != -1) {
                        this.undoStack.set(i, restored);
                    }
                }
            }
            else
            {
                restored = null;
            }
        }
        return restored;
    }

    private RectF restoreItem(BasePage page, SvgElement element, int index)
    {
        if ((element != null) && (page != null))
        {
            try
            {
                // Without an element source nothing is restored and the empty rect is returned.
                List<AnnotationItem> items = getSvgElements();
                if (items == null) {
                    return EMPTY_RECT;
                }
                Iterator<AnnotationItem> iterator = items.iterator();
                while (iterator.hasNext())
                {
                    SvgElement current = iterator.next();
                    // The live item is matched by the identity of its page element, not by
                    // equality.
                    if (current.pageElement == element.pageElement)
                    {
                        // The live state is snapshotted before it is overwritten, and the snapshot
                        // is stored at the entry's position. The entry then holds the state it
                        // replaced, so the next undo or redo swaps the two back.
                        SvgElement snapshot = (SvgElement)current.clone();
                        String str = element.getSvg();
                        RectF bounds = current.getBounds();
                        current.copyFrom(element);
                        page.updatePageElementSvgTag(current.pageElement, str);
                        snapshot.setUndoType(element.getUndoType());
                        snapshot.groupId = element.groupId;
                        if (index < this.undoStack.size()) {
                            this.undoStack.set(index, snapshot);
                        }
                        // The result joins the item's old bounds with its new ones.
                        bounds.union(current.getBounds());
                        return bounds;
                    }
                }
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
        }
        return EMPTY_RECT;
    }

    public boolean hasKey(String key)
    {
        // Each stored key is compared with equals, so a null argument never matches.
        Iterator iterator = this.keys.iterator();
        while (iterator.hasNext()) {
            if (((String)iterator.next()).equals(key)) {
                return true;
            }
        }
        return false;
    }

    public void addKey(String key)
    {
        // Null keys and duplicates are ignored, so each key is stored at most once.
        if ((key != null) && (!hasKey(key))) {
            this.keys.add(key);
        }
    }

    public void removeKey(String key)
    {
        Iterator iterator = this.keys.iterator();
        while (iterator.hasNext()) {
            if (((String)iterator.next()).equals(key))
            {
                this.keys.remove(key);
                return;
            }
        }
    }

    public void undo()
    {
        // Needs at least one applied entry and a board page. The size check keeps the index within
        // the stack.
        if ((this.currentIndex > 0) && (this.undoStack.size() >= this.currentIndex) && (this.boardPage != null))
        {
            this.currentIndex -= 1;
            RectF bounds = new RectF();
            SvgElement element = this.undoStack.get(this.currentIndex);
            int i = element.groupId;
            // Entries sharing a group id are undone together
            while (element != null)
            {
                // An added entry is undone by deleting its element, a removed one by recreating
                // it, and an update by swapping its state with the live item.
                if (element.getUndoType() != null) {
                    switch (element.getUndoType())
                    {
                    case kUndoTypeAdded:
                        bounds.union(element.getBounds());
                        this.boardPage.deletePageElement(element.pageElement);
                        break;
                    case kUndoTypeRemoved:
                        bounds.union(element.getBounds());
                        updateItem(this.boardPage, element);
                        break;
                    case kUndoTypeUpdate:
                        bounds.union(restoreItem(this.boardPage, element, this.currentIndex));
                        break;
                    default:
                        break;
                    }
                }
                // The walk continues while the entry below shares the group id. With groups [0, 1,
                // 1, 1] and currentIndex 4, positions 3, 2 and 1 are undone and currentIndex ends
                // at 1.
                if (this.currentIndex <= 0) {
                    break;
                }
                element = this.undoStack.get(this.currentIndex - 1);
                if (element.groupId != i) {
                    break;
                }
                this.currentIndex -= 1;
            }
            notifyListener();
        }
    }

    public void redo()
    {
        // Besides a redoable entry and a board page, canRedo requires that PageManager has no
        // active editor.
        if ((canRedo()) && (this.undoStack != null) && (this.boardPage != null) && (this.undoStack.size() > this.currentIndex))
        {
            this.currentIndex += 1;
            RectF bounds = new RectF();
            // currentIndex is advanced first, so the entry processed sits just below it. Each type
            // gets its forward action: recreate for added, delete for removed, swap for update.
            SvgElement element = this.undoStack.get(this.currentIndex - 1);
            int i = element.groupId;
            // Entries sharing a group id are redone together
            while (element != null)
            {
                if (element.getUndoType() != null) {
                    switch (element.getUndoType())
                    {
                    case kUndoTypeAdded:
                        bounds.union(element.getBounds());
                        updateItem(this.boardPage, element);
                        break;
                    case kUndoTypeRemoved:
                        bounds.union(element.getBounds());
                        this.boardPage.deletePageElement(element.pageElement);
                        break;
                    case kUndoTypeUpdate:
                        bounds.union(restoreItem(this.boardPage, element, this.currentIndex - 1));
                        break;
                    default:
                        break;
                    }
                }
                // Mirrors undo. With groups [0, 1, 1, 1] and currentIndex 1, positions 1, 2 and 3
                // are redone and currentIndex ends at 4.
                if (this.currentIndex >= this.undoStack.size()) {
                    break;
                }
                element = this.undoStack.get(this.currentIndex);
                if (element.groupId != i) {
                    break;
                }
                this.currentIndex += 1;
            }
            notifyListener();
        }
    }

    public boolean canUndo()
    {
        // Both checks report false while PageManager has an active editor, whatever the stack
        // holds.
        return (PageManager.getInstance().getActiveEditor() == null) && (this.currentIndex > 0) && (this.undoStack.size() >= this.currentIndex);
    }

    public boolean canRedo()
    {
        return (PageManager.getInstance().getActiveEditor() == null) && (this.undoStack.size() > this.currentIndex);
    }

    private void notifyListener()
    {
        if (this.listener != null) {
            this.listener.setUndoRedoEnabled(canUndo(), canRedo());
        }
    }

    /**
     * Supplies the live items that restoreItem searches. When it is unset, update entries are not
     * restored.
     */
    public static abstract interface SvgElementsSource
    {
        public abstract List<AnnotationItem> getAllSVGElements();
    }

    public static abstract interface UndoRedoListener
    {
        public abstract void setUndoRedoEnabled(boolean undoEnabled, boolean redoEnabled);
    }
}

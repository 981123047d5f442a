package unnamed;

import java.util.Vector;

/**
 * Scrollable list menu component.
 */
public abstract class ListMenu
{

    private int repeatTimer;
    public int state;
    public boolean active;

    public static int colorSelected;

    public static int colorNormal;

    public int currentScreen;
    public int mode;
    public int originX;
    public int originY;
    public int viewHeight;
    public int width;
    public int margin;
    public int contentWidth;
    public int rightEdge;
    public int topEdge;
    public int scrollbarWidth;
    public int height;
    public int thumbOffset;
    public int thumbLength;
    public int anchorX;
    public int anchor;

    public int[] scrollOffsets;
    public int totalHeight;
    private int maxWidth;
    public Vector items;
    public Vector itemExtras;
    private int[] itemFlags;
    public int[] selectedItems;
    public String[] labels;
    private int[] actionIds;
    private int[] actionArgs;

    public InputState input;
    public int transitionAction;
    public int transitionArg;

    private int touchStartX;
    private int touchStartY;

    private int maxItems;
    public int highlight;
    public int topScore;

    /**
     * capacity is the number of screen slots; currentScreen indexes the per-screen selection and
     * scroll arrays, so it must stay below it.
     */
    public ListMenu(InputState inputState, int capacity)
    {

        topScore = 0;
        state = 0;
        this.maxItems = capacity;
        this.active = true;
        this.touchStartX = 0;
        this.touchStartY = 0;
        this.input = inputState;
        this.items = null;
        this.itemExtras = null;
        this.itemFlags = new int[this.maxItems];
        this.selectedItems = new int[this.maxItems];
        this.scrollOffsets = new int[this.maxItems];
        int i = 0;

        for (; i < this.maxItems; i++)
        {

            this.itemFlags[i] = 0;
            this.selectedItems[i] = 0;
            this.scrollOffsets[i] = 0;
        }

        this.labels = new String[2];
        this.labels[0] = "";
        this.labels[1] = "";
        this.actionIds = new int[2];
        this.actionIds[0] = -1;
        this.actionIds[1] = -1;
        this.actionArgs = new int[2];
        this.actionArgs[0] = -1;
        this.actionArgs[1] = -1;
        this.items = new Vector();
        this.itemExtras = new Vector();
        this.scrollbarWidth = 3;
        this.margin = 2;
        setBounds(0, 0, 240, 320);
        // 17 is HCENTER|TOP; reset tests bit 1 to centre anchorX, e.g. origin 0 and width 240 give
        // 120.
        this.anchor = 17;
    }

    public final void open(int screen)
    {

        activate(screen, -1);
    }

    public abstract void activate(int screen, int arg);

    public abstract void performAction(int action, int arg);

    /**
     * State 0 handles input, 1 runs a queued action on the next update, and 2 waits until active
     * is true again.
     */
    public void update(long elapsedMs)
    {
        switch (this.state)
        {

            case 0:
                if ((input.isPressed(16))
                        || (input.isPressed(8)))
                {

                    // Setting the timer to the threshold on a fresh press makes the first step
                    // happen in this same update. Held keys then repeat every 250 ms.
                    this.repeatTimer = 250;
                }

                switch (this.mode)
                {

                    case 0:
                        // Mode 0 moves a selection cursor; an empty list ignores input.
                        if (this.items.size() <= 0)
                        {

                            return;
                        }

                        if ((this.input.isHeld(8))
                                || (this.input.isPressed(8))
                                || (this.input.isPressed(512))
                                || (this.input.isHeld(512)))
                        {

                            this.repeatTimer = ((int) (this.repeatTimer + elapsedMs));

                            if (this.repeatTimer >= 250)
                            {

                                this.repeatTimer = 0;
                                // The old item is dimmed before the index moves, so only one item
                                // stays highlighted. Every selectable item must be a TextItem.
                                dimItem(this.selectedItems[this.currentScreen]);

                                // When everything fits, the selection wraps without scrolling.
                                if (this.totalHeight <= this.viewHeight)
                                {

                                    if (this.selectedItems[this.currentScreen] > 0)
                                    {

                                        this.selectedItems[this.currentScreen] -= 1;
                                    } else
                                    {

                                        this.selectedItems[this.currentScreen] = (this.items.size() - 1);
                                    }
                                } else if (this.selectedItems[this.currentScreen] > 0)
                                {

                                    this.selectedItems[this.currentScreen] -= 1;
                                    int itemTop = 0;
                                    int i = 0;

                                    // itemTop is the summed height of the items above the
                                    // selection, which is the selection's top edge in content
                                    // space.
                                    while (i < this.selectedItems[this.currentScreen])
                                    {

                                        itemTop += ((MenuItemBase) this.items.elementAt(i)).itemHeight;
                                        i++;
                                    }

                                    // Scrolls up only when the item comes closer to the view top
                                    // than one cursor height.
                                    if (this.scrollOffsets[this.currentScreen] > itemTop - Assets.cursorImage.getHeight())
                                    {

                                        this.scrollOffsets[this.currentScreen] = (itemTop - Assets.cursorImage.getHeight());

                                        if (this.scrollOffsets[this.currentScreen] < 0)
                                        {

                                            this.scrollOffsets[this.currentScreen] = 0;
                                        }
                                    }
                                } else
                                {

                                    this.selectedItems[this.currentScreen] = (this.items.size() - 1);
                                    // Wrapping to the last item scrolls to the bottom; with a
                                    // positive cursor height this always clamps to totalHeight -
                                    // viewHeight.
                                    this.scrollOffsets[this.currentScreen] = (this.totalHeight + Assets.cursorImage.getHeight() - this.viewHeight);

                                    if (this.scrollOffsets[this.currentScreen] > this.totalHeight - this.viewHeight)
                                    {

                                        this.scrollOffsets[this.currentScreen] = (this.totalHeight - this.viewHeight);
                                    }
                                }

                                // Spacers are skipped in the direction of travel with wraparound.
                                // The list needs at least one non-Spacer item or this never ends.
                                for (; (this.items.elementAt(this.selectedItems[this.currentScreen]) instanceof Spacer);)
                                {

                                    if (this.selectedItems[this.currentScreen] > 0)
                                    {

                                        this.selectedItems[this.currentScreen] -= 1;
                                    } else
                                    {

                                        this.selectedItems[this.currentScreen] = (this.items.size() - 1);
                                    }
                                }

                                highlightItem(this.selectedItems[this.currentScreen]);
                                updateThumb();
                            }
                        }

                        if ((this.input.isHeld(16))
                                || (this.input.isPressed(16))
                                || (this.input.isPressed(32768))
                                || (this.input.isHeld(32768)))
                        {

                            // Both directions share one timer, so holding both keys steps on a
                            // single 250 ms clock.
                            this.repeatTimer = ((int) (this.repeatTimer + elapsedMs));

                            if (this.repeatTimer >= 250)
                            {

                                this.repeatTimer = 0;
                                dimItem(this.selectedItems[this.currentScreen]);

                                if (this.totalHeight <= this.viewHeight)
                                {

                                    if (this.selectedItems[this.currentScreen] < this.items.size() - 1)
                                    {

                                        this.selectedItems[this.currentScreen] += 1;
                                    } else
                                    {

                                        this.selectedItems[this.currentScreen] = 0;
                                    }
                                } else if (this.selectedItems[this.currentScreen] < this.items.size() - 1)
                                {

                                    this.selectedItems[this.currentScreen] += 1;
                                    int itemTop = 0;

                                    int i = 0;

                                    // The sum includes the selected item, so itemTop here is its
                                    // bottom edge.
                                    while (i < this.selectedItems[this.currentScreen] + 1)
                                    {

                                        itemTop += ((MenuItemBase) this.items.elementAt(i)).itemHeight;
                                        i++;
                                    }

                                    // Scrolls down just enough to keep one cursor height below the
                                    // item visible, capped at the last full page.
                                    if (this.scrollOffsets[this.currentScreen] + this.viewHeight < itemTop + Assets.cursorImage.getHeight())
                                    {

                                        this.scrollOffsets[this.currentScreen] = (itemTop + Assets.cursorImage.getHeight() - this.viewHeight);

                                        if (this.scrollOffsets[this.currentScreen] > this.totalHeight - this.viewHeight)
                                        {

                                            this.scrollOffsets[this.currentScreen] = (this.totalHeight - this.viewHeight);
                                        }
                                    }
                                } else
                                {

                                    this.selectedItems[this.currentScreen] = 0;
                                    this.scrollOffsets[this.currentScreen] = 0;
                                }

                                for (; (this.items.elementAt(this.selectedItems[this.currentScreen]) instanceof Spacer);)
                                {

                                    if (this.selectedItems[this.currentScreen] < this.items.size() - 1)
                                    {

                                        this.selectedItems[this.currentScreen] += 1;
                                    } else
                                    {

                                        this.selectedItems[this.currentScreen] = 0;
                                    }
                                }

                                highlightItem(this.selectedItems[this.currentScreen]);
                                updateThumb();
                            }
                        }

                        break;
                    case 1:
                        // Mode 1 scrolls the content freely and has nothing to do when everything
                        // fits.
                        if ((this.items.size() <= 0)
                                || (this.totalHeight <= this.viewHeight))
                        {

                            return;
                        }

                        if ((this.input.isHeld(8))
                                || (this.input.isPressed(8))
                                || (this.input.isPressed(512))
                                || (this.input.isHeld(512)))
                        {

                            this.repeatTimer = ((int) (this.repeatTimer + elapsedMs));

                            // Free scrolling moves 6 pixels every 50 ms while held.
                            if (this.repeatTimer >= 50)
                            {

                                this.repeatTimer = 0;

                                if (this.scrollOffsets[this.currentScreen] > 0)
                                {

                                    this.scrollOffsets[this.currentScreen] -= 6;

                                    if (this.scrollOffsets[this.currentScreen] < 0)
                                    {

                                        this.scrollOffsets[this.currentScreen] = 0;
                                    }
                                }

                                updateThumb();
                            }
                        }

                        if ((this.input.isHeld(16))
                                || (this.input.isPressed(16))
                                || (this.input.isPressed(32768))
                                || (this.input.isHeld(32768)))
                        {

                            this.repeatTimer = ((int) (this.repeatTimer + elapsedMs));

                            if (this.repeatTimer >= 50)
                            {

                                this.repeatTimer = 0;

                                // The lower limit is one pixel short of a full page; with
                                // totalHeight 400 and viewHeight 320 the offset stops at 79.
                                if (this.scrollOffsets[this.currentScreen] < this.totalHeight - 1 - this.viewHeight)
                                {

                                    this.scrollOffsets[this.currentScreen] += 6;

                                    if (this.scrollOffsets[this.currentScreen] > this.totalHeight - 1 - this.viewHeight)
                                    {

                                        this.scrollOffsets[this.currentScreen] = (this.totalHeight - 1 - this.viewHeight);
                                    }
                                }

                                updateThumb();
                            }
                        }

                        break;
                }

                break;
            case 1:
                // The action runs inside update, one frame after it was queued. If it clears
                // active, the menu waits in state 2.
                performAction(this.transitionAction, this.transitionArg);

                if (this.active)
                {

                    this.state = 0;
                } else
                {

                    this.state = 2;
                }

                return;
            case 2:
                if (this.active)
                {

                    this.state = 0;
                }

                return;
        }
    }

    /**
     * Only queues the action; nothing runs until the next update.
     */
    public void startTransition(int action, int arg)
    {

        this.transitionAction = action;
        this.transitionArg = arg;
        this.state = 1;
    }

    /**
     * key is 0 or 1; the label, action and argument arrays hold two entries.
     */
    public final void setSoftKey(int key, String label, int action, int arg)
    {

        this.labels[key] = label;
        this.actionIds[key] = action;
        this.actionArgs[key] = arg;
    }

    public final void fireAction(int key)
    {

        if (this.labels[key] != "")
        {

            startTransition(this.actionIds[key], this.actionArgs[key]);
        }
    }

    /**
     * The track is height - 3 pixels long. With totalHeight 640, viewHeight and height 320, and
     * offset 160, the thumb is 158 long at offset 79. Integer division rounds down.
     */
    public final void updateThumb()
    {

        if (this.totalHeight > this.viewHeight)
        {

            this.thumbOffset = (this.scrollOffsets[this.currentScreen] * (this.height - 3) / this.totalHeight);
            this.thumbLength = (this.viewHeight * (this.height - 3) / this.totalHeight);
        } else
        {

            this.thumbOffset = 0;
            this.thumbLength = (this.height - 3);
        }
    }

    public final void highlightItem(int index)
    {

        TextItem item = (TextItem) this.items.elementAt(index);
        // 16777215 is 0xFFFFFF, white.
        item.color = 16777215;
    }

    public final void dimItem(int index)
    {

        TextItem item = (TextItem) this.items.elementAt(index);
        item.color = 15381561;
    }

    /**
     * Clears items and both soft keys and sets mode to -1, so update ignores input until the
     * caller chooses a mode.
     */
    public final void reset()
    {

        this.contentWidth = (this.width - this.scrollbarWidth - this.margin);
        this.rightEdge = (this.originX + this.width + this.margin);

        if ((this.anchor & 1) != 0)
        {

            this.anchorX = (this.originX + (this.width >> 1));
        } else
        {

            this.anchorX = this.originX;
        }

        // setSize(0) empties the Vectors but keeps the same objects.
        this.items.setSize(0);
        this.itemExtras.setSize(0);
        setSoftKey(0, "", -1, -1);
        setSoftKey(1, "", -1, -1);
        this.mode = -1;
    }

    public final void layout()
    {

        this.totalHeight = 0;
        this.maxWidth = 0;
        int i = 0;


        while (i < this.items.size())
        {

            MenuItemBase item = (MenuItemBase) this.items.elementAt(i);
            this.totalHeight += item.itemHeight;

            if (item.width > this.maxWidth)
            {

                this.maxWidth = item.width;
            }

            i++;
        }

        // The scrollbar's width and margin are reserved only when the content is taller than the
        // view.
        if (this.totalHeight <= this.viewHeight)
        {

            this.contentWidth = this.width;
        } else
        {

            this.contentWidth = (this.width - this.scrollbarWidth - this.margin);
        }

        if (this.mode == 0)
        {

            if (this.items.size() > 0)
            {

                // Relies on the stored selection already pointing at a TextItem.
                highlightItem(this.selectedItems[this.currentScreen]);
            }

            // A negative offset asks layout to bring the selection into view. A zero or positive
            // offset is kept as stored.
            if (this.scrollOffsets[this.currentScreen] < 0)
            {

                if (this.totalHeight > this.viewHeight)
                {

                    int itemTop = 0;

                    int i1 = 0;

                    while (i1 < this.selectedItems[this.currentScreen])
                    {

                        itemTop += ((MenuItemBase) this.items.elementAt(i1)).itemHeight;
                        i1++;
                    }

                    // Places the selected item one cursor height below the view top, then clamps
                    // into 0 to totalHeight - viewHeight.
                    this.scrollOffsets[this.currentScreen] = (itemTop - Assets.cursorImage.getHeight());

                    if (this.scrollOffsets[this.currentScreen] < 0)
                    {

                        this.scrollOffsets[this.currentScreen] = 0;
                    }

                    if (this.scrollOffsets[this.currentScreen] > this.totalHeight - this.viewHeight)
                    {

                        this.scrollOffsets[this.currentScreen] = (this.totalHeight - this.viewHeight);
                    }
                } else
                {

                    this.scrollOffsets[this.currentScreen] = 0;
                }
            }
        }

        // Free-scroll lists always start at the top.
        if (this.mode == 1)
        {

            this.scrollOffsets[this.currentScreen] = 0;
        }

        updateThumb();
    }

    public final void addItem(MenuItemBase item)
    {

        addItemWithIds(item, -1, -1);
    }

    public final void addItemWithId(MenuItemBase item, int id)
    {

        addItemWithIds(item, id, -1);
    }

    public final void addItemWithIds(MenuItemBase item, int id, int idExtra)
    {

        // Extras are not recorded in mode 1, so items and itemExtras line up by index only if no
        // item is added while mode is 1.
        if (this.mode != 1)
        {

            if (this.itemExtras == null)
            {

                this.itemExtras = new Vector();
            }

            int[] extras = new int[2];
            extras[0] = id;
            extras[1] = idExtra;
            this.itemExtras.addElement(extras);
        }

        this.items.addElement(item);
    }

    public final void setBounds(int x, int y, int w, int h)
    {

        this.originX = x;
        this.originY = y;
        this.width = w;
        this.viewHeight = h;

        // rightEdge lies margin pixels beyond the right side of the view.
        this.rightEdge = (this.originX + this.width + this.margin);
        this.topEdge = this.originY;

        // The scrollbar track follows the view height.
        this.height = this.viewHeight;
    }

    static
    {

        colorSelected = 13011720;
        colorNormal = 16110466;
    }


}

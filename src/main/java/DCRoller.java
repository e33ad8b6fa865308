/*
 * Runs a menu application on a MIDP device: advance is called once per tick, drawScreen paints,
 * and handleKey and handleSoftKey route input. Startup is split over six ticks, one setup step per
 * tick, while drawScreen fills the first half of a progress bar; after that the one RollerState
 * becomes current. A non-negative requestedIndex on that state requests a new index. This starts a
 * selection cycle that releases the old key's forms, builds the new screens from byte records in
 * 50 ms slices spread over ticks, and then installs the form, submenu or callback set for that
 * index. reset clears built forms and requests the current index again, so the following ticks
 * rebuild it.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tick, paint and key entry points share these fields, and their effect depends on the startup
 * flags, so a change to one entry point must match the others.
 */
public class DCRoller extends AppCore {
    /**
     * The only state, built in startup step 3; reset always works on this field, while the tick
     * and paint use currentState.
     */
    private RollerState rollerState;
    /**
     * Copied from pendingState at the start of each tick after startup, so a swap of pendingState
     * takes effect on the next tick.
     */
    private RollerState currentState;
    private RollerState pendingState;

    private boolean started;
    /**
     * True only while the startup steps are running: set on the first call and cleared when the
     * last step is done; drawScreen and both key handlers check it.
     */
    private boolean startingUp;
    private int stepCount;
    private int stepIndex;
    /**
     * While not -1, this is refreshed from the current state's progress on each tick, and
     * drawScreen then shows the second half of the progress bar.
     */
    private int startProgress;
    /**
     * Guards loadResources so that it parses its table only once; reset clears it to force a
     * reload.
     */
    private boolean resourcesLoaded;
    private Font2 fontPlain;
    private Font2 fontBold;
    private Font2 fontHighlight;

    /**
     * Makes one pass of the update: a startup step, or one time slice of the selection cycle, or
     * idle input handling. Work that needs more time ends the pass early and picks up on the next
     * tick from the state fields.
     */
    public final void advance(int dt) {
        try {
            if (!started) {
                // The first call only arms the step counter and returns, so step 0 runs on the
                // second tick.
                if (!startingUp) {
                    stepCount = 6;
                    stepIndex = 0;
                    startingUp = true;
                    return;
                }
                // Runs exactly one step per tick in the fixed order 0 to 5; when stepIndex reaches
                // stepCount, the else branch finishes startup.
                if (stepIndex < stepCount) {
                    switch (stepIndex) {
                        case 0:
                            Navigator.prepare();
                            break;
                        case 1:
                            try {
                                // With the standard MIDP constants these are monospace small
                                // plain, monospace small bold and monospace medium bold.
                                Font smallPlain = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                Font smallBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                                Font mediumBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                                // The colours are white for the plain and bold styles and yellow
                                // for the highlight style.
                                fontPlain = new Font2(smallPlain, 0xFFFFFF, 0xFFFFFFFF);
                                fontBold = new Font2(smallBold, 0xFFFFFF, 0);
                                fontHighlight = new Font2(mediumBold, 0xFFFF00, 0);
                                // Form keeps the fonts in static fields, so every form built
                                // later uses them.
                                Form.highlightFont = fontHighlight;
                                Form.plainFont = fontPlain;
                                Form.boldFont = fontBold;
                                Navigator.setFont(fontBold);
                            } catch (IOException e) {
                                // ignored
                            }
                            break;
                        case 2:
                            // Builds the left and right soft-key graphics from three tile ids each
                            // and hands them to Form.
                            Button left = new Button(Assets.loadAll(new int[]{65552, 65554, 65553}, false), true);
                            Button right = new Button(Assets.loadAll(new int[]{65555, 65557, 65556}, false), true);
                            Form.setSoftKeys(left, right);
                            Button l1 = new Button(Assets.loadAll(new int[]{65558, 65559}, false), true);
                            Button l2 = new Button(Assets.loadAll(new int[]{65560, 65561}, false), true);
                            break;
                        case 3:
                            // The RollerScreen gets the three styles, so this step has to come
                            // after step 1 has set them.
                            rollerState = new RollerState(65538, new RollerScreen(this, fontHighlight, fontPlain, fontBold));
                            break;
                        case 4:
                            loadResources();
                            break;
                        case 5:
                            // The bound is read once, as each loadNext lowers pendingCount.
                            for (int i = Navigator.pendingCount(); i > 0; i--) {
                                Navigator.loadNext();
                            }
                            break;
                        default:
                            break;
                    }
                    stepIndex++;
                } else {
                    // Ends startup: startingUp is cleared so drawScreen stops showing the startup
                    // bar, and the built state is queued for the next tick to adopt.
                    started = true;
                    startingUp = false;
                    pendingState = rollerState;
                    onReady();
                }
                return;
            }

            if (pendingState != currentState) {
                currentState = pendingState;
            }
            if (currentState == null) {
                return;
            }
            RollerState state = currentState;
            // A repaint is requested on every tick unless the overlay is in mode 54, Status is
            // ready and Config.alwaysRepaint is off.
            if (Overlay.mode != 54 || !Status.isReady() || Config.alwaysRepaint) {
                AppCore.repaintRequested = true;
            }
            // A non-negative requestedIndex means an index is waiting to be shown; the loop runs until
            // the switch block below resets it to -1, or a break leaves work for the next tick.
            if (state.requestedIndex != -1) {
                // Selection cycle.
                AppCore.repaintRequested = true;
                while (state.requestedIndex != -1) {
                    // The inactive branch prepares the cycle: it releases what the old key owned
                    // and counts the work units for the new one.
                    if (!state.active) {
                        byte oldKey = -1;
                        // currentIndex is -1 when nothing is shown yet, for example after reset,
                        // and then no old key exists and the release step is skipped.
                        if (state.currentIndex != -1) {
                            oldKey = state.keys[state.currentIndex];
                        }
                        byte newKey = state.keys[state.requestedIndex];
                        if (state.currentIndex != -1) {
                            if (oldKey != -1) {
                                // Only when the old and new keys differ and the renderer does not
                                // count them as a match, every available slot that shares the old
                                // key is cleared, walking the slots from the highest index down.
                                if (oldKey != newKey && !state.renderer.isMatch(oldKey, newKey)) {
                                    state.renderer.releaseKey(oldKey, newKey);
                                    int i = state.keys.length;
                                    while (--i >= 0) {
                                        if (state.keys[i] == oldKey && state.isAvailable(i)) {
                                            state.clearSlot(i);
                                        }
                                    }
                                }
                            } else if (state.isAvailable(state.currentIndex)) {
                                state.clearSlot(state.currentIndex);
                            }
                            // These references are dropped so that nothing from the old index is
                            // painted or handled while the new one is being built.
                            state.currentForm = null;
                            state.menu = null;
                            state.callbacks = null;
                            Navigator.commit();
                        }
                        state.selectStepCount = 0;
                        // For a new key, every available slot with that key and no built form is
                        // queued; with the same key, or no key, only the requested slot is queued.
                        // The renderer's selection steps are counted only when the two keys do not
                        // match.
                        if (newKey != -1 && newKey != oldKey) {
                            if (!state.renderer.isMatch(newKey, oldKey)) {
                                state.selectStepCount = state.renderer.getSelectSteps(newKey);
                            }
                            // Two passes over the same condition, the first to size the array and
                            // the second to fill it, so pendingIndices has no spare entries.
                            int count = 0;
                            for (int i = 0; i < state.keys.length; i++) {
                                if (state.keys[i] == newKey && state.isAvailable(i) && state.forms[i] == null) {
                                    count++;
                                }
                            }
                            state.pendingIndices = new short[count];
                            int idx = 0;
                            for (int i = 0; i < state.keys.length; i++) {
                                if (state.keys[i] == newKey && state.isAvailable(i) && state.forms[i] == null) {
                                    state.pendingIndices[idx++] = (short)i;
                                }
                            }
                        } else {
                            int loadIndex = state.requestedIndex;
                            if (state.isAvailable(loadIndex) && state.forms[loadIndex] == null) {
                                state.pendingIndices = new short[]{(short)loadIndex};
                            } else {
                                state.pendingIndices = new short[0];
                            }
                        }
                        state.setupStepCount = state.renderer.getCount(state.requestedIndex);
                        // The cycle's work units in order: renderer selection steps, set-up steps,
                        // then forms to build. For example, 2 + 1 + 3 gives 6 units, so progress
                        // goes from 0 to 5.
                        state.totalCount = state.selectStepCount + state.setupStepCount + state.pendingIndices.length;
                        state.timeLimit = 75;
                        // When there is work, the break leaves the loop with requestedIndex still set,
                        // so the next tick goes on in the active branch. With nothing to do,
                        // control falls through to the switch block on this same tick.
                        if (state.totalCount > 0) {
                            state.renderer.setActive(true);
                            state.progress = 0;
                            state.active = true;
                            state.loadingAssets = false;
                            Navigator.commit();
                            break;
                        }
                    } else {
                        if (state.progress < state.totalCount) {
                            // Units run until all are done or 50 ms have passed; the break then
                            // returns control to the platform, and the next tick continues at the
                            // same progress.
                            long startTime = System.currentTimeMillis();
                            do {
                                if (state.loadingAssets) {
                                    Navigator.loadNext();
                                } else if (state.progress < state.selectStepCount) {
                                    state.renderer.select(state.keys[state.requestedIndex], state.progress);
                                } else if (state.progress < state.selectStepCount + state.setupStepCount) {
                                    state.renderer.setupStep(state.requestedIndex, state.progress - state.selectStepCount);
                                } else {
                                    short slot = state.pendingIndices[state.progress - state.selectStepCount - state.setupStepCount];
                                    // A queued slot the renderer refuses is skipped, but it still
                                    // counts as done, so progress always reaches totalCount.
                                    if (state.renderer.isEnabled(slot)) {
                                        // Form record: header, title, two commands, then the items
                                        byte[] data = state.formData;
                                        int pos = state.formOffsets[slot];
                                        // Record layout: item count, form type, flags, style, a
                                        // four-byte title text id, the title images, the title
                                        // alignment, two command/target byte pairs, and then the
                                        // items.
                                        byte itemCount = data[pos++];
                                        Vector targets = new Vector();
                                        // Single-element arrays used as out-parameters: readImages
                                        // returns the new read position and puts what it read in
                                        // element 0.
                                        Image[][] images = new Image[1][];
                                        Button[] tiles = new Button[1];
                                        byte formType = data[pos++];
                                        byte formFlags = data[pos++];
                                        // Every built form is a Box, and drawScreen relies
                                        // on this when it casts currentForm.
                                        Form form = new Box();
                                        // prepareForm is called with phases 0 and 1 around form
                                        // building here, and with phases 2 and 3 around layout
                                        // when the form is shown.
                                        state.renderer.prepareForm(slot, form, 0);
                                        state.renderer.configureForm(slot, form, formType, itemCount, formFlags);
                                        byte style = data[pos++];
                                        state.renderer.setFormStyle(form, style);
                                        // Four bytes read in big-endian order, each masked to 0 to
                                        // 255 first; for example 00 00 01 2C gives 300.
                                        int titleId = ((data[pos++] & 0xFF) << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
                                        String title = state.renderer.formatText(slot, titleId, -1);
                                        pos = RollerState.readImages(data, pos, 1, images, tiles);
                                        Image titleImage = images[0] == null ? null : images[0][0];
                                        Button titleTiles = tiles[0];
                                        byte titleAlign = data[pos++];
                                        if (title != null && title.length() != 0 || titleTiles != null || titleImage != null) {
                                            state.renderer.addLabel(form, title == null ? null : title.toUpperCase(), titleImage, titleAlign);
                                        }
                                        // 255 marks a command without a target
                                        byte leftCommand = data[pos++];
                                        // The mask is needed because a Java byte is signed:
                                        // without it the value 255 would read as -1 and never
                                        // equal 255.
                                        int leftTarget = data[pos++] & 0xFF;
                                        if (leftTarget != 255) {
                                            // Each command with a target adds a pair (command,
                                            // target) to targets; this becomes the slot's lookup
                                            // map used on key results.
                                            targets.addElement(new Integer(leftCommand));
                                            targets.addElement(new Integer(leftTarget));
                                        }
                                        state.renderer.setFormCommand(form, leftCommand, 0);
                                        byte rightCommand = data[pos++];
                                        int rightTarget = data[pos++] & 0xFF;
                                        if (rightTarget != 255) {
                                            targets.addElement(new Integer(rightCommand));
                                            targets.addElement(new Integer(rightTarget));
                                        }
                                        state.renderer.setFormCommand(form, rightCommand, 1);
                                        // Item types: 0 is plain, 1 is a choice with option texts
                                        // and option icons, 2 is a range with low and high bytes,
                                        // 3 is text input, and 4 is a plain item with no target.
                                        // Each one reads its own fields in order.
                                        for (int item = 0; item < itemCount; item++) {
                                            byte itemType = data[pos++];
                                            switch (itemType) {
                                                case 0: {
                                                    int textId = ((data[pos++] & 0xFF) << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
                                                    String text = state.renderer.formatText(slot, textId, item);
                                                    pos = RollerState.readImages(data, pos, 3, images, tiles);
                                                    Image[] icons = images[0];
                                                    // As with the commands, a target byte of 255 becomes
                                                    // -1, meaning the item has no target.
                                                    int target = data[pos++] & 0xFF;
                                                    if (target == 255) {
                                                        target = -1;
                                                    }
                                                    state.renderer.addCell(slot, form, item, itemType, text, icons, target);
                                                    break;
                                                }
                                                case 1: {
                                                    int textId = ((data[pos++] & 0xFF) << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
                                                    String text = state.renderer.formatText(slot, textId, item);
                                                    pos = RollerState.readImages(data, pos, 4, images, tiles);
                                                    Image[] icons = images[0];
                                                    byte optionCount = data[pos++];
                                                    String[] options = new String[optionCount];
                                                    // Each option has its own four-byte text id, and all
                                                    // option images follow after the last id.
                                                    for (int k = 0; k < optionCount; k++) {
                                                        int optionId = ((data[pos++] & 0xFF) << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
                                                        options[k] = state.renderer.formatText(slot, optionId, item);
                                                    }
                                                    pos = RollerState.readImages(data, pos, optionCount, images, tiles);
                                                    Image[] optionIcons = images[0];
                                                    int target = data[pos++] & 0xFF;
                                                    if (target == 255) {
                                                        target = -1;
                                                    }
                                                    state.renderer.addRowWithLabels(slot, form, item, text, icons, options, optionIcons, target);
                                                    break;
                                                }
                                                case 2: {
                                                    int textId = ((data[pos++] & 0xFF) << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
                                                    String text = state.renderer.formatText(slot, textId, item);
                                                    pos = RollerState.readImages(data, pos, 4, images, tiles);
                                                    Image[] icons = images[0];
                                                    // Both range bounds are unsigned single bytes, so
                                                    // they are limited to 0 to 255.
                                                    int low = data[pos++] & 0xFF;
                                                    int high = data[pos++] & 0xFF;
                                                    int target = data[pos++] & 0xFF;
                                                    if (target == 255) {
                                                        target = -1;
                                                    }
                                                    state.renderer.addRow(slot, form, item, text, icons, low, high, target);
                                                    break;
                                                }
                                                case 3: {
                                                    // This is the only item type that has a field before
                                                    // its text ids, and it reads two ids, one for the
                                                    // label and one for the value.
                                                    int inputMode = data[pos++] & 0xFF;
                                                    int labelId = ((data[pos++] & 0xFF) << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
                                                    String label = state.renderer.formatText(slot, labelId, item);
                                                    int valueId = ((data[pos++] & 0xFF) << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
                                                    String value = state.renderer.formatText(slot, valueId, item);
                                                    pos = RollerState.readImages(data, pos, 3, images, tiles);
                                                    Image[] icons = images[0];
                                                    int maxLength = data[pos++] & 0xFF;
                                                    int target = data[pos++] & 0xFF;
                                                    if (target == 255) {
                                                        target = -1;
                                                    }
                                                    state.renderer.addItem(form, item, inputMode, label, value, icons, maxLength, target);
                                                    break;
                                                }
                                                case 4: {
                                                    int textId = ((data[pos++] & 0xFF) << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
                                                    String text = state.renderer.formatText(slot, textId, item);
                                                    pos = RollerState.readImages(data, pos, 1, images, tiles);
                                                    Image[] icons = images[0];
                                                    // Passed to the renderer as type 1 with target -1,
                                                    // which is different from the type 0 path.
                                                    state.renderer.addCell(slot, form, item, 1, text, icons, -1);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                        state.renderer.prepareForm(slot, form, 1);
                                        state.renderer.finishForm(form);
                                        // A new form starts at value 0; the value saved for its
                                        // index is applied only when the index is shown.
                                        form.setValue(0);
                                        state.forms[slot] = form;
                                        // Slots with no targeted command get no map, so the key
                                        // path finds null and skips the lookup.
                                        if (targets.size() > 0) {
                                            short[] map = new short[targets.size()];
                                            for (int k = 0; k < targets.size(); k++) {
                                                map[k] = (short) ((Integer) targets.elementAt(k)).intValue();
                                            }
                                            state.commandMaps[slot] = map;
                                        }
                                    }
                                }
                                state.progress++;
                            } while (state.progress < state.totalCount && (int)(System.currentTimeMillis() - startTime) < 50);
                            break;
                        }
                        // After all work units, a second pass loads the resources that are still
                        // pending, one loadNext per unit in the same time slices. loadingAssets
                        // makes sure this pass happens only once per cycle.
                        if (!state.loadingAssets) {
                            state.totalCount = Navigator.pendingCount();
                            if (state.totalCount > 0) {
                                state.progress = 0;
                                state.loadingAssets = true;
                                break;
                            }
                        }
                        // Reached when all work is done; the cycle ends and control falls through
                        // to install the requested index.
                        state.renderer.setActive(false);
                        state.active = false;
                    }
                    {
                        // Makes the requested index current and clears requestedIndex, which ends the
                        // while loop.
                        int oldIndex = state.currentIndex;
                        state.currentIndex = state.requestedIndex;
                        state.requestedIndex = -1;
                        // Searches the history from the newest entry and cuts it off at the last
                        // match. For example, with history [3, 7, 9] and index 7, historyLength
                        // becomes 1.
                        int i = state.historyLength;
                        while (--i >= 0) {
                            if (state.history[i] == state.currentIndex) {
                                state.historyLength = i;
                                break;
                            }
                        }
                        int newIndex = state.currentIndex;
                        // The index ranges decide the kind: below formIndexLimit it is a built
                        // form, the next subMenuCount indices are submenus, and higher indices are
                        // callback sets.
                        if (newIndex < state.formIndexLimit) {
                            state.currentForm = state.forms[newIndex];
                            // forward resets the form to 0; otherwise the value saved from the
                            // last key handling is restored, masked back to 0 to 255.
                            if (state.forward) {
                                state.currentForm.setValue(0);
                            } else {
                                state.currentForm.setValue(state.lastValues[state.currentIndex] & 0xFF);
                            }
                            state.renderer.prepareForm(newIndex, state.currentForm, 2);
                            state.currentForm.layout();
                            state.renderer.prepareForm(newIndex, state.currentForm, 3);
                            state.focused = state.renderer.isVisible(newIndex);
                        } else if (newIndex < state.formIndexLimit + state.subMenuCount) {
                            // Submenus and callback sets are built only the first time they are
                            // needed, and are then reused.
                            if (state.subMenus[newIndex - state.subMenuBase] == null) {
                                state.buildSubMenu(newIndex);
                            }
                            state.menu = state.subMenus[newIndex - state.subMenuBase];
                            state.focused = state.renderer.isVisible(newIndex);
                        } else {
                            if (state.callbackTable[newIndex - state.callbackBase] == null) {
                                state.buildCallbacks(newIndex);
                            }
                            state.callbacks = state.callbackTable[newIndex - state.callbackBase];
                            state.focused = false;
                        }
                        state.renderer.attach(oldIndex, state.currentIndex, state.currentForm);
                        if (state.callbacks != null) {
                            // A callback set holds two values, and the renderer's selection state
                            // decides which one is passed to setValue.
                            if (state.renderer.checkState(state.currentIndex)) {
                                state.setValue(state.callbacks[0]);
                            } else {
                                state.setValue(state.callbacks[1]);
                            }
                        }
                        // Index 59 also commits and calls Navigator.navigate(1, 0) after it is
                        // installed.
                        if (state.currentIndex == 59) {
                            Navigator.commit();
                            Navigator.navigate(1, 0);
                        }
                    }
                }
            } else {
                // Idle input runs only while no cycle is active and no overlay item is selected;
                // otherwise the overlay view scrolls.
                if (!state.active && Overlay.selected <= -1) {
                    state.setValue(state.renderer.nextIndex(state.currentIndex, dt));
                    if (state.currentForm != null) {
                        int[] result = state.currentForm.handleKey(dt);
                        // Stored as a byte, so only the low 8 bits are kept; this is why restoring
                        // it masks with 0xFF.
                        state.lastValues[state.currentIndex] = (byte)state.currentForm.getValue();
                        if (result != null) {
                            // result[0] of 1 passes result[1] straight to setValue; 0 looks
                            // result[1] up in the slot's command/target pairs.
                            if (result[0] == 1) {
                                state.setValue(result[1]);
                            } else if (result[0] == 0) {
                                boolean handled = false;
                                short[] map = state.commandMaps[state.currentIndex];
                                if (map != null) {
                                    int k = 0;
                                    // The map is read two entries at a time. There is no break, so
                                    // every matching pair calls setValue and the last match
                                    // decides the result.
                                    while (k < map.length) {
                                        short resIndex = map[k++];
                                        short cbIndex = map[k++];
                                        if (resIndex == result[1]) {
                                            state.setValue(cbIndex);
                                            handled = true;
                                        }
                                    }
                                }
                                // If no pair matched and the platform reports kind 2 for the
                                // result, -3 is passed to setValue.
                                if (!handled && Navigator.getKind(result[1]) == 2) {
                                    state.setValue(-3);
                                }
                            }
                        }
                    }
                } else {
                    OverlayView.scroll(dt);
                }
            }

            if (startProgress != -1) {
                // The state's progress is kept here for drawScreen's second-half bar.
                startProgress = currentState.getProgress();
            }
        } catch (Exception e) {
            // a failed update is skipped
        }
    }

    /**
     * Parses a table of sprite records and registers each record with Navigator, then sets the
     * guard.
     */
    private void loadResources() {
        if (resourcesLoaded) return;
        byte[] data = Navigator.readBytes(131229);
        int pos = 0;
        // The count is a signed byte, so a value above 127 reads as negative and no records are
        // parsed.
        int count = data[pos++];
        while (count > 0) {
            count--;
            byte kind = data[pos++];
            // Each record is 11 bytes: a kind byte, a four-byte id, a four-byte image id, and an image
            // index byte.
            int id = ((data[pos++] & 0xFF) << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            int imageId = ((data[pos++] & 0xFF) << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            byte imgIndex = data[pos++];
            Image img = null;
            // An image id of -1 registers the sprite with no image. Otherwise Navigator.getImage is
            // tried first, and Navigator.loadImage is used only if it returns null.
            if (imageId != -1) {
                img = Navigator.getImage(imageId, 0, 1024);
                if (img == null) {
                    img = Navigator.loadImage(imageId);
                }
            }
            Navigator.addSprite(kind, id, img, imgIndex);
        }
        resourcesLoaded = true;
    }

    /**
     * Paints the startup bar, the second-half bar, the cycle progress, or the current screen,
     * checked in that order.
     */
    public final void drawScreen(Graphics g) {
        try {
            if (startingUp) {
                // Startup fills 0 to 50 percent; for example step 3 of 6 gives 25. stepCount is
                // set in the same step that sets startingUp, so this division never divides by zero.
                drawProgressBar(g, stepIndex * 50 / stepCount);
                return;
            }
            if (currentState != null) {
                if (startProgress != -1) {
                    // Maps a progress of 0 to 100 onto 50 to 100 percent; for example 40 gives 70.
                    drawProgressBar(g, 50 + startProgress / 2);
                    return;
                }
                RollerState state = currentState;
                // During a cycle, or while an overlay item is selected, only the renderer's
                // progress view is painted.
                if (state.active || Overlay.selected > -1) {
                    state.renderer.paint(g, state.getProgress());
                } else {
                    state.renderer.paintScreen(state.currentIndex, g);
                    if (state.currentForm != null) {
                        state.renderer.drawItem(state.currentIndex, g, (Box)state.currentForm);
                    }
                }
            }
        } catch (Exception e) {
            // a failed paint is skipped
        }
    }

    /**
     * Ignored during startup. Input goes to the current form and the renderer, except when no
     * cycle is active and an overlay item is selected.
     */
    public final void handleKey(int keyCode, int state) {
        if (startingUp) return;
        int mapped;
        if (currentState != null) {
            RollerState st = currentState;
            if (st.active || Overlay.selected <= -1) {
                if (st.currentForm != null) {
                    st.currentForm.handleKey(keyCode, state);
                }
                if (st.renderer != null) {
                    st.renderer.handleKey(st.currentIndex, keyCode, state);
                }
                return;
            }
            // In the overlay case, key code 1, or a key that maps to 53, with state 0 or 3, clears
            // the overlay selection.
            mapped = Navigator.mapKey(keyCode);
            if ((state == 0 || state == 3) && (keyCode == 1 || mapped == 53)) {
                Overlay.selected = -1;
            }
        }
    }

    /**
     * Ignored during startup; soft key 1 calls the renderer's pause and soft key 5 calls its
     * refresh.
     */
    public final void handleSoftKey(int keyCode) {
        if (startingUp) return;
        if (currentState != null) {
            if (keyCode == 1) {
                currentState.renderer.pause();
            } else if (keyCode == 5) {
                currentState.renderer.refresh();
            }
        }
    }

    /**
     * Works on rollerState only after startup; before startup it only sets the title and reloads
     * the sprite table.
     */
    public final void reset(int id) {
        if (started) {
            RollerState state = rollerState;
            // Clears every form slot from the highest down, so each one is rebuilt on its next
            // selection.
            int slot = state.formIndexLimit;
            while (--slot >= 0) {
                state.clearSlot(slot);
            }
            // Requests the current index again unless another index is already pending, so the
            // next tick starts a rebuild cycle.
            if (state.requestedIndex == -1) {
                state.requestedIndex = state.currentIndex;
            }
            // With no current index, the next cycle skips the release step and queues every slot
            // for the requested key.
            state.currentIndex = -1;
            state.active = false;
        }
        Navigator.setTitle(id);
        // Clearing the guard makes loadResources parse the sprite table again.
        resourcesLoaded = false;
        loadResources();
    }

    /**
     * Clears the screen to white and draws a centered bar frame with an inner fill of percent
     * times the inner width over 100.
     */
    public static void drawProgressBar(Graphics g, int percent) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, Navigator.screenWidth(), Navigator.screenHeight());
        // The bar is half the screen width and 8/208 of its height, with a minimum of 5 pixels.
        int barWidth = Navigator.screenWidth() * 88 / 176;
        int barHeight = Navigator.screenHeight() << 3;
        barHeight /= 208;
        if (barHeight < 5) barHeight = 5;
        // Subtraction binds tighter than the shift, so this centres the bar. For example, on a
        // 240x320 screen the bar is 120x12 at (60, 154), and 50 percent fills 58 pixels.
        int x = Navigator.screenWidth() - barWidth >> 1;
        int y = Navigator.screenHeight() - barHeight >> 1;
        int fillWidth = (barWidth - 4) * percent / 100;
        g.setColor(0x90C0D6);
        g.drawRect(x, y, barWidth - 1, barHeight - 1);
        g.fillRect(x + 2, y + 2, fillWidth, barHeight - 4);
    }
}

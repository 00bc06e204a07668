/*
 * Keeps a stack of in-canvas wiki windows, routes RuneLite mouse input to them and relays their
 * Host callbacks to consumers given at construction. List order is z-order: the last entry is on
 * top, windowAt scans from the end, and toFront moves a window to the end. General pages share the
 * frontmost window without a content key, while generated content is found again by its key among
 * open windows. Most open and update methods post their work with SwingUtilities.invokeLater,
 * whereas the range and price lookups read the copy-on-write list directly. A shared player-stats
 * range is copied into player-equipment windows whenever their content is set.
 */
package com.example.essentialsplus.wiki;

import com.example.essentialsplus.player.PlayerHiscoreHistory;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import javax.swing.SwingUtilities;

import net.runelite.client.input.MouseListener;
import net.runelite.client.input.MouseWheelListener;

public class WikiWindows implements MouseListener, MouseWheelListener, WikiWindow.Host {
    /**
     * Pixel offset on both axes between a new window and the one it cascades from.
     */
    private static final int CASCADE = 30;

    private final WikiApi api;
    private final ExecutorService executor;
    private final IntSupplier canvasWidth;
    private final IntSupplier canvasHeight;
    private final Consumer<Rectangle> saveBounds;
    private final Consumer<String> onPageOpened;
    private final BiConsumer<WikiWindow, String> onPlayerSearch;
    private final BiConsumer<WikiWindow, PlayerHiscoreHistory.Range> onPlayerRange;
    private final BiConsumer<WikiWindow, String> onTogglePlayerTracking;
    private final Consumer<WikiWindow> onShowTrackedPlayers;
    private final BiConsumer<WikiWindow, String> onOpenTrackedPlayer;
    private final BiConsumer<WikiWindow, String> onUntrackPlayer;

    /**
     * Copy-on-write lets loops run over a snapshot while windows are added or removed, including
     * reads made outside the Swing thread.
     */
    private final List<WikiWindow> windows = new CopyOnWriteArrayList<>();
    // Player-stats time window shared by every player-stats popup and applied
    // to popups opened later.
    private volatile PlayerHiscoreHistory.Range sharedPlayerRange =
            PlayerHiscoreHistory.Range.DAILY;

    // Remembered even after every window closes so a reopen shows where the user
    // left it.
    private Rectangle lastBounds;

    // The window the current gesture belongs to. Drags stay with the press
    // target while it is dragging, even if the pointer leaves its bounds.
    private WikiWindow captured;

    /**
     * savedBounds may be null; it seeds lastBounds, which places the first window that has nothing
     * to cascade from.
     */
    public WikiWindows(WikiApi api, ExecutorService executor,
                       IntSupplier canvasWidth, IntSupplier canvasHeight,
                       Rectangle savedBounds, Consumer<Rectangle> saveBounds, Consumer<String> onPageOpened,
                       BiConsumer<WikiWindow, String> onPlayerSearch,
                       BiConsumer<WikiWindow, PlayerHiscoreHistory.Range> onPlayerRange,
                       BiConsumer<WikiWindow, String> onTogglePlayerTracking,
                       Consumer<WikiWindow> onShowTrackedPlayers,
                       BiConsumer<WikiWindow, String> onOpenTrackedPlayer,
                       BiConsumer<WikiWindow, String> onUntrackPlayer) {
        this.api = api;
        this.executor = executor;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.lastBounds = savedBounds;
        this.saveBounds = saveBounds;
        this.onPageOpened = onPageOpened;
        this.onPlayerSearch = onPlayerSearch;
        this.onPlayerRange = onPlayerRange;
        this.onTogglePlayerTracking = onTogglePlayerTracking;
        this.onShowTrackedPlayers = onShowTrackedPlayers;
        this.onOpenTrackedPlayer = onOpenTrackedPlayer;
        this.onUntrackPlayer = onUntrackPlayer;
    }

    /**
     * Returns the live list, not a copy, ordered back to front.
     */
    List<WikiWindow> windows() {
        return windows;
    }

    /**
     * The loop keeps the last keyless window, which is the frontmost one; when there is none,
     * create uses lastBounds because it gets no window to cascade from.
     */
    public void open(String title, String anchor) {
        SwingUtilities.invokeLater(() -> {
            // The frontmost (last) general wiki window: plugin content keeps its own window.
            WikiWindow front = null;
            for (WikiWindow window : windows) {
                if (window.contentKey == null) {
                    front = window;
                }
            }
            if (front == null) {
                front = create(null);
            }
            toFront(front);
            front.open(title, anchor);
        });
    }

    // Always opens a fresh window, cascaded from the front one.
    public void openNew(String title, String anchor) {
        SwingUtilities.invokeLater(() -> {
            // Cascades from the top window of any kind; with no windows, create falls back to
            // lastBounds.
            WikiWindow front = windows.isEmpty() ? null : windows.get(windows.size() - 1);
            create(front).open(title, anchor);
        });
    }

    /**
     * Opens generated rich content in a dedicated window. Plugin content is
     * reused by key rather than sharing the user's general wiki window.
     */
    public void openContent(String key, String title, String html) {
        openContent(key, title, html, Collections.emptyMap());
    }

    /**
     * key must be non-null because it is compared with equals; the range is set after openContent
     * so the check sees the content just loaded.
     */
    public void openContent(String key, String title, String html, Map<String, BufferedImage> images) {
        SwingUtilities.invokeLater(() -> {
            WikiWindow target = null;
            for (WikiWindow window : windows) {
                if (window.isOpen() && key.equals(window.contentKey)) {
                    target = window;
                    break;
                }
            }
            if (target == null) {
                WikiWindow front = windows.isEmpty() ? null : windows.get(windows.size() - 1);
                target = create(front);
            }
            target.openContent(key, title, html, images);
            // Player-stats popups follow the shared range.
            if (target.isPlayerEquipmentContent()) {
                target.playerStatsRange = sharedPlayerRange;
            }
        });
    }

    /**
     * Switches every open player-stats popup to the same history range and
     * remembers it for popups opened later.
     */
    public void setPlayerStatsRange(PlayerHiscoreHistory.Range range) {
        // Null is ignored, so the shared range never becomes null.
        if (range == null) {
            return;
        }
        sharedPlayerRange = range;
        for (WikiWindow window : windows) {
            if (window.isOpen() && window.isPlayerEquipmentContent()) {
                window.playerStatsRange = range;
                // Unlike selectPlayerRange, every matching open popup gets its range set and is
                // reported, and this all runs on the caller's thread.
                onPlayerRange.accept(window, range);
            }
        }
    }

    /**
     * Only the first open window with the key is updated; when none matches nothing happens and,
     * unlike openContent, no window is created.
     */
    public void updateContent(String key, String title, String html, Map<String, BufferedImage> images) {
        SwingUtilities.invokeLater(() -> {
            for (WikiWindow window : windows) {
                if (window.isOpen() && key.equals(window.contentKey)) {
                    window.openContent(key, title, html, images);
                    return;
                }
            }
        });
    }

    public void updateContent(
            WikiWindow target,
            String key,
            String title,
            String html,
            Map<String, BufferedImage> images
    ) {
        SwingUtilities.invokeLater(() -> {
            // These checks run when the task executes, so a window closed after the call was made
            // is skipped.
            if (target == null || !target.isOpen() || !windows.contains(target)) {
                return;
            }

            // Apply only to the target window, even if another window shows
            // the same key.
            target.openContent(key, title, html, images);
            if (target.isPlayerEquipmentContent()) {
                target.playerStatsRange = sharedPlayerRange;
            }
        });
    }

    /**
     * Answers from the first open window with the key, falling back to the shared range when none
     * is found.
     */
    public PlayerHiscoreHistory.Range playerStatsRange(String key) {
        for (WikiWindow window : windows) {
            if (window.isOpen() && key.equals(window.contentKey)) {
                return window.playerStatsRange();
            }
        }
        return sharedPlayerRange;
    }

    /**
     * False when no open window shows this key.
     */
    public boolean playerHaPrices(String key) {
        for (WikiWindow window : windows) {
            if (window.isOpen() && key.equals(window.contentKey)) {
                return window.playerHaPrices();
            }
        }
        return false;
    }

    /**
     * When no open window has the key, the flag is dropped rather than stored for later.
     */
    public void setPlayerTracked(String key, boolean tracked) {
        SwingUtilities.invokeLater(() -> {
            for (WikiWindow window : windows) {
                if (window.isOpen() && key.equals(window.contentKey)) {
                    window.playerTracked = tracked;
                    return;
                }
            }
        });
    }

    public void refreshContent(String key) {
        SwingUtilities.invokeLater(() -> {
            for (WikiWindow window : windows) {
                if (window.isOpen() && key.equals(window.contentKey)) {
                    window.refreshContent();
                    return;
                }
            }
        });
    }

    public void closeAll() {
        SwingUtilities.invokeLater(() -> {
            for (WikiWindow w : windows) {
                w.close();
            }
            // Clearing after the loop removes any windows still listed, and resetting captured
            // keeps input from routing to a closed window.
            windows.clear();
            captured = null;
        });
    }

    private WikiWindow create(WikiWindow cascadeFrom) {
        Rectangle b = null;
        if (cascadeFrom != null) {
            // Copies the bounds so translating does not move the source window; for example, on an
            // 800x600 canvas a window at (500,100) 300 wide moves to (530,130), and its right edge
            // of 830 resets the spot to (30,30).
            b = new Rectangle(cascadeFrom.bounds);
            b.translate(CASCADE, CASCADE);
            // Restart the cascade near the top-left if the offset would leave the canvas.
            int cw = canvasWidth.getAsInt();
            int ch = canvasHeight.getAsInt();
            // The reset is skipped while the canvas size is 0, so the cascade keeps its offset
            // then.
            if (cw > 0 && ch > 0 && (b.x + b.width > cw || b.y + b.height > ch)) {
                b.setLocation(CASCADE, CASCADE);
            }
        } else if (lastBounds != null) {
            b = new Rectangle(lastBounds);
        }
        // b stays null when there is neither a window to cascade from nor remembered bounds.
        WikiWindow w = new WikiWindow(api, executor, canvasWidth, canvasHeight, b, this);
        windows.add(w);
        return w;
    }

    // Host callbacks.

    @Override
    public void openInNewWindow(String title, String anchor, WikiWindow from) {
        // Runs on the caller's thread and cascades from the requesting window; with a null window
        // it uses lastBounds.
        create(from).open(title, anchor);
    }

    @Override
    public void searchPlayer(WikiWindow window, String currentName) {
        onPlayerSearch.accept(window, currentName);
    }

    @Override
    public void selectPlayerRange(WikiWindow window, PlayerHiscoreHistory.Range range) {
        onPlayerRange.accept(window, range);
    }

    @Override
    public void togglePlayerTracking(WikiWindow window, String playerName) {
        onTogglePlayerTracking.accept(window, playerName);
    }

    @Override
    public void showTrackedPlayers(WikiWindow window) {
        onShowTrackedPlayers.accept(window);
    }

    @Override
    public void openTrackedPlayer(WikiWindow window, String playerName) {
        onOpenTrackedPlayer.accept(window, playerName);
    }

    @Override
    public void untrackPlayer(WikiWindow window, String playerName) {
        onUntrackPlayer.accept(window, playerName);
    }

    @Override
    public void closed(WikiWindow window) {
        // Dropping a captured window ends its gesture, so later releases and drags route by
        // position.
        windows.remove(window);
        if (captured == window) {
            captured = null;
        }
    }

    @Override
    public void saveBounds(Rectangle bounds) {
        // A copy is kept so later changes to the caller's rectangle do not alter the remembered
        // bounds.
        lastBounds = new Rectangle(bounds);
        saveBounds.accept(bounds);
    }

    @Override
    public void pageOpened(String title) {
        onPageOpened.accept(title);
    }

    // Input routing.

    // Topmost window under the point, i.e. the last one drawn.
    private WikiWindow windowAt(Point p) {
        for (int i = windows.size() - 1; i >= 0; i--) {
            WikiWindow w = windows.get(i);
            // Part.NONE from partAt means the point lies outside that window.
            if (w.partAt(p) != WikiWindow.Part.NONE) {
                return w;
            }
        }
        return null;
    }

    // Moves the window to the end of the list so it is drawn on top.
    private void toFront(WikiWindow w) {
        // Nothing changes with one window or when w is already on top; otherwise remove then add
        // puts it last.
        if (windows.size() > 1 && windows.get(windows.size() - 1) != w) {
            windows.remove(w);
            windows.add(w);
        }
    }

    @Override
    public MouseEvent mousePressed(MouseEvent e) {
        // Pressing empty canvas clears capture; otherwise the window comes to front before it
        // handles the press.
        WikiWindow w = windowAt(e.getPoint());
        captured = w;
        if (w != null) {
            toFront(w);
            w.mousePressed(e);
        }
        return e;
    }

    @Override
    public MouseEvent mouseReleased(MouseEvent e) {
        // A release goes to the captured window even off its bounds, and the gesture ends here
        // either way.
        WikiWindow w = captured != null ? captured : windowAt(e.getPoint());
        captured = null;
        if (w != null) {
            w.mouseReleased(e);
        }
        return e;
    }

    @Override
    public MouseEvent mouseClicked(MouseEvent e) {
        // Clicks route by position only, not by capture.
        WikiWindow w = windowAt(e.getPoint());
        if (w != null) {
            w.mouseClicked(e);
        }
        return e;
    }

    @Override
    public MouseEvent mouseEntered(MouseEvent e) {
        return e;
    }

    @Override
    public MouseEvent mouseExited(MouseEvent e) {
        // The pointer left the canvas, so no window should keep a hover highlight.
        for (WikiWindow w : windows) {
            w.clearHover();
        }
        return e;
    }

    @Override
    public MouseEvent mouseDragged(MouseEvent e) {
        // Capture only holds while the captured window reports dragging; otherwise the drag goes
        // to whichever window is under the pointer.
        WikiWindow w = (captured != null && captured.isDragging()) ? captured : windowAt(e.getPoint());
        if (w != null) {
            w.mouseDragged(e);
        }
        return e;
    }

    @Override
    public MouseEvent mouseMoved(MouseEvent e) {
        // Hover routes by position, not capture: a hover set on one window must
        // not linger when the pointer lands on another.
        WikiWindow top = windowAt(e.getPoint());
        for (WikiWindow w : windows) {
            if (w != top) {
                w.clearHover();
            }
        }
        if (top != null) {
            top.mouseMoved(e);
        }
        return e;
    }

    @Override
    public MouseWheelEvent mouseWheelMoved(MouseWheelEvent e) {
        // Wheel events go to the topmost window under the pointer, and the same event object is
        // returned.
        WikiWindow w = windowAt(e.getPoint());
        if (w != null) {
            w.mouseWheelMoved(e);
        }
        return e;
    }
}

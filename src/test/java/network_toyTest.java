/*
 * Checks a Processing network sketch by starting it once in a real window and driving it with
 * mouse events sent on the AWT event thread. After each event the helpers wait for a few drawn
 * frames before the test reads the sketch's fields. All tests that touch the window share one
 * static sketch, so nodes a test drags stay moved for the tests that follow. The last two tests
 * build separate sketch objects that are never run and call node and network methods directly.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

// Runs the sketch as main() does, under a display (xvfb-run), and drives it with AWT mouse events.
public class network_toyTest {

    static final int GREY = 0xff646464, RED = 0xffff6464;
    /**
     * Shared by every test in the class; each grab is released before its test ends so later tests
     * start with nothing held.
     */
    static network_toy sketch;

    @BeforeClass
    public static void start() throws Exception {
        sketch = new network_toy();
        PApplet.runSketch(new String[]{"network_toy"}, sketch);
        // Three frames give the sketch time to build its network before any test reads sketch.net.
        waitFrames(3);
    }

    /**
     * Polls every 20 ms, at most 500 times (about 10 s); with frameCount 7 and n 2 it returns once
     * frameCount reaches 9.
     */
    static void waitFrames(int n) throws InterruptedException {
        int target = sketch.frameCount + n;
        for (int i = 0; i < 500 && sketch.frameCount < target; i++) {
            Thread.sleep(20);
        }
        assertTrue("the sketch draws no frames", sketch.frameCount >= target);
    }

    static void mouse(final int id, final int x, final int y) throws Exception {
        // Press and drag report the left button as held; a release reports no buttons down.
        final int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        // invokeAndWait blocks until the event has been dispatched, so the frame wait below starts
        // only after delivery.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                sketch.dispatchEvent(new MouseEvent(sketch, id, System.currentTimeMillis(), mods,
                        x, y, 1, false, MouseEvent.BUTTON1));
            }
        });
        waitFrames(2);
    }

    static network_toy.Node node(int i) {
        return (network_toy.Node) sketch.net.nodes.get(i);
    }

    // Every pair of nodes whose centres are closer than 140, and the pairs that the lists hold.
    static void assertLinksFollowDistances() {
        // Pairs are keyed as "low-high", so a link stored on either end, or on both, yields one
        // entry.
        Set<String> near = new HashSet<String>(), linked = new HashSet<String>();
        for (int i = 0; i < 20; i++) {
            for (int j = i + 1; j < 20; j++) {
                // The bound is strict: a pair exactly 140 apart must not be linked.
                if (node(i).getDist(node(j).cx, node(j).cy) < 140) {
                    near.add(i + "-" + j);
                }
            }
            for (network_toy.NearNode c : node(i).cons) {
                // Empty slots in the fixed-size neighbour array are skipped.
                if (c != null) {
                    int j = sketch.net.nodes.indexOf(c.n);
                    linked.add(Math.min(i, j) + "-" + Math.max(i, j));
                }
            }
        }
        // Equal sets mean every near pair is linked from at least one end and no link is 140 or
        // farther.
        assertEquals(near, linked);
    }

    @Test
    public void startShowsTwentyLinkedNodesInTheWindow() {
        assertEquals(20, sketch.net.nodes.size());
        for (int i = 0; i < 20; i++) {
            assertTrue(node(i).x >= 0 && node(i).x + node(i).hw <= 400);
            assertTrue(node(i).y >= 0 && node(i).y + node(i).hw <= 400);
        }
        assertLinksFollowDistances();
    }

    @Test
    public void pressGrabsTheSquareUnderTheCursorOnly() throws Exception {
        // The first node wins wherever squares overlap, so its centre always grabs it.
        mouse(MouseEvent.MOUSE_PRESSED, (int) node(0).cx, (int) node(0).cy);
        assertSame(node(0), sketch.GRABBEDNODE);
        assertEquals(RED, node(0).fil);
        assertTrue(sketch.net.moving);
        mouse(MouseEvent.MOUSE_RELEASED, (int) node(0).cx, (int) node(0).cy);

        // Walks the diagonal to the first point that no square covers.
        for (int p = 0; p < 400; p++) {
            boolean free = true;
            for (int i = 0; i < 20; i++) {
                free &= !node(i).isHitting(p, p);
            }
            if (free) {
                mouse(MouseEvent.MOUSE_PRESSED, p, p);
                assertNull(sketch.GRABBEDNODE);
                assertFalse(sketch.net.moving);
                mouse(MouseEvent.MOUSE_RELEASED, p, p);
                return;
            }
        }
        fail("no free spot on the diagonal");
    }

    @Test
    public void dragMovesTheGrabbedNodeAndItsLinks() throws Exception {
        network_toy.Node n = node(0);
        float x0 = n.x, y0 = n.y;
        int px = (int) n.x + 3, py = (int) n.y + 5;
        // Moves 150 towards the middle so the drag stays inside the 400 window: px 50 gives mx
        // 200, px 300 gives mx 150.
        int mx = px < 200 ? px + 150 : px - 150, my = py < 200 ? py + 150 : py - 150;
        mouse(MouseEvent.MOUSE_PRESSED, px, py);
        for (int k = 1; k <= 5; k++) {
            // Multiplying before dividing makes step k=5 land exactly on mx and my.
            mouse(MouseEvent.MOUSE_DRAGGED, px + (mx - px) * k / 5, py + (my - py) * k / 5);
        }
        // The node shifts by the whole cursor movement, keeping the grab offset of 3 and 5.
        assertEquals(x0 + mx - px, n.x, 0.001);
        assertEquals(y0 + my - py, n.y, 0.001);
        assertEquals(n.x + 10, n.cx, 0.001);
        mouse(MouseEvent.MOUSE_RELEASED, mx, my);
        assertLinksFollowDistances();
    }

    @Test
    public void releaseClearsTheGrab() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, (int) node(0).cx, (int) node(0).cy);
        mouse(MouseEvent.MOUSE_RELEASED, (int) node(0).cx, (int) node(0).cy);
        assertNull(sketch.GRABBEDNODE);
        assertFalse(sketch.net.moving);
        for (int i = 0; i < 20; i++) {
            assertEquals(GREY, node(i).fil);
        }
    }

    @Test
    public void neighborListStaysSortedAndDropsTheFarthest() {
        network_toy toy = new network_toy();
        network_toy.Node a = toy.new Node(0, 0, 20);
        network_toy.Node[] o = {toy.new Node(0, 0, 20), toy.new Node(0, 0, 20), toy.new Node(0, 0, 20)};
        a.cons = new network_toy.NearNode[3];
        assertTrue(a.addNeighbor(o[0], 50));
        assertTrue(a.addNeighbor(o[1], 10));
        assertTrue(a.addNeighbor(o[2], 30));
        // o0 returns at 20, replacing its 50 entry, so the list becomes o1:10, o0:20, o2:30.
        assertTrue(a.addNeighbor(o[0], 20));
        // Rejected, and o1 keeps its distance of 10.
        assertFalse(a.addNeighbor(o[1], 99));
        network_toy.Node[] sorted = {o[1], o[0], o[2]};
        for (int j = 0; j < 3; j++) {
            assertSame(sorted[j], a.cons[j].n);
            assertEquals(10 * (j + 1), a.cons[j].d, 0);
        }
    }

    @Test
    public void overlappingSquaresGiveTheFirstNode() {
        network_toy toy = new network_toy();
        network_toy.Network w = toy.new Network();
        network_toy.Node first = toy.new Node(0, 0, 20);
        w.add(first);
        w.add(toy.new Node(10, 10, 20));
        // The squares at (0,0) and (10,10) both cover (15,15); the node added first is returned.
        assertSame(first, w.getClicked(15, 15));
    }
}

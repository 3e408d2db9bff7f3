/*
 * Runs an interactive Processing sketch: setup scatters square nodes in a 400 by 400 window and
 * links each pair closer than a node's range, and draw repaints every frame. Pressing on a node
 * grabs it through Network.getClicked, which also turns on the moving flag, so Network.update
 * rebuilds all links each frame while the node is dragged. Each Node keeps a distance-sorted array
 * of NearNode entries, and each link is drawn as a line whose width grows as the two nodes get
 * closer. Releasing the mouse clears the flag and the highlight, which freezes the links.
 */
import java.util.ArrayList;

import processing.core.PApplet;

public class network_toy extends PApplet {

    Network net;
    int NODESIZE = 20;
    int NODES = 20;
    /**
     * Node currently held by the mouse, or null; it is set on press or drag and cleared on
     * release.
     */
    Node GRABBEDNODE;
    /**
     * Length of each node's neighbor array; once the array is full, addNeighbor drops the farthest
     * entry.
     */
    int MAXNEIGHBORS = 30;
    
    public void setup() {
        size(400, 400);
        background(255);  
        textFont(loadFont("BitstreamVeraSerif-Roman-28.vlw"), 28);
        smooth();
        net = new Network();
        net.generate(NODES);
        frameRate(24);
    }

    public void draw() {
        background(255);

        // Looks for a node only when none is held, so dragging across other nodes keeps the first
        // one grabbed.
        if (mousePressed && GRABBEDNODE == null) {
            GRABBEDNODE = net.getClicked(mouseX, mouseY);
        }

        net.update();
        net.drawme();
    }

    public void mouseDragged() {
        if (GRABBEDNODE == null) {
            GRABBEDNODE = net.getClicked(mouseX, mouseY);
        }

        if (GRABBEDNODE != null) {
            GRABBEDNODE.move(mouseX, mouseY);
        }
    }

    public void mouseReleased() {
        net.clearClicks();
        if (GRABBEDNODE != null) {
            GRABBEDNODE.setColor(false);
            GRABBEDNODE = null;
        }
    }

    /**
     * Owns the node list and the moving flag that decides whether links are recomputed.
     */
    class Network {

        Network() {
            nodes = new ArrayList();
        }

        public void add(Node n) {
            nodes.add(n);
        }

        public Node head() {
            return (Node) nodes.get(0);
        }

        ArrayList nodes;
        boolean moving;

        public void generate(int n) {

            // Replaces the list rather than appending, so calling generate again discards the
            // earlier nodes.
            nodes = new ArrayList();

            for (int i = 0; i < n; i++) {
                // Corners are drawn from 0 up to width minus NODESIZE, so with a 400 window and
                // size 20 every square lies fully inside.
                this.add(new Node(
                        random(width - NODESIZE), 
                        random(height - NODESIZE), 
                        NODESIZE));
            }
            // Forces one link pass, then switches it off so links stay fixed until a node is
            // grabbed.
            this.moving = true;
            this.update();
            this.moving = false;
        }

        /**
         * Returns the first node in list order whose square contains the point, highlighting it
         * and enabling link updates; returns null if no node is hit.
         */
        public Node getClicked(float mx, float my) {
            Node n;
            for (int i = 0; i < nodes.size(); i++) {
                n = (Node) nodes.get(i);

                if (n.isHitting(mx, my)) {
                    n.setColor(true);
                    this.moving = true;
                    return n;
                }
            }
            return null;
        }

        public void clearClicks() {
            this.moving = false;
            for (int i = 0; i < nodes.size(); i++) {
                ((Node) nodes.get(i)).setColor(false);
            }
        }

        public void doClick(float mx, float my) {
            Node n = this.getClicked(
                    mx, my);
            if (n != null) {
                n.setColor(true);
            }
        }

        public void update() {
            if (moving) {
                Node n;
                text("updating...", 15, 15);
                for (int i = 0; i < nodes.size(); i++) {
                    n = (Node) nodes.get(i);

                    // Each node only checks the nodes after it; links are made in both directions
                    n.setNearest(nodes, i + 1);
                }
            } else {
                return;
            }
        }

        public void drawme() {
            for (int i = 0; i < nodes.size(); i++) {
                ((Node) nodes.get(i)).drawme();
            }
        }
    }

    class Node {

        float x, y, hw, cx, cy, hitx, hity, range;
        int fil;

        public void setColor(boolean sel) {
            if (sel) {
                this.fil = color(255, 100, 100);
            } else {
                this.fil = color(100);
            }
        }
        NearNode[] cons;

        public boolean isHitting(float px, float py) {
            if (px <= this.x + this.hw && px >= this.x && py >= this.y && py <= this.y + this.hw) {
                // Stores the grab offset inside the square so move keeps the same point under the
                // cursor; for example, x=100 and a click at 108 give hitx 8, and dragging to 200
                // sets x to 192.
                this.hitx = px - this.x;
                this.hity = py - this.y;
                return true;
            }
            return false;
        }

        public float getDist(float tx, float ty) {
            return dist(this.cx, this.cy, tx, ty);
        }

        /**
         * Starts a fresh array, so entries that earlier nodes placed here are dropped; after a
         * full pass from update, each node holds only links to nodes after it.
         */
        public void setNearest(ArrayList l, int st) {    
            cons = new NearNode[MAXNEIGHBORS];
            float dist;
            Node cur;
            for (int i = st; i < l.size(); i++) {
                cur = (Node) l.get(i);
                dist = cur.getDist(this.cx, this.cy);
                if (dist < this.range){
                    // The reverse link is stored only if cur accepted this node, by filling an
                    // empty slot or beating an existing entry.
                    if(cur.addNeighbor(this, dist)){
                        this.addNeighbor(cur, dist);
                    }
                }
            }
        }

        // Keeps cons sorted by distance; a displaced entry is pushed further down the list
        public boolean addNeighbor(Node n, float dist) {
            boolean shifted = false;
            NearNode retNode;
            for (int j = 0; j < cons.length; j++) {
                if (cons[j] == null) {
                    cons[j] = new NearNode(n, dist);
                    return true;
                } else if (dist < cons[j].d) {
                    retNode = cons[j];
                    cons[j] = new NearNode(n, dist);
                    n = retNode.n;
                    dist = retNode.d;
                    shifted = true;
                }
            }
            // False only when the array is full and the new distance is not smaller than any
            // entry.
            return shifted;
        }

        public void move(float mx, float my) {
            this.x = mx - this.hitx;
            this.y = my - this.hity;

            // The centre must follow the corner because getDist and the link lines use cx and cy.
            this.cx = this.x + this.hw / 2;
            this.cy = this.y + this.hw / 2;
        }

        public void drawme() {
            stroke(0);
            strokeWeight(1);
            noFill();
            float weight;
            for (int k = 0; k < cons.length; k++) {
                if (cons[k] != null) {
                    // Line width grows as the neighbor gets closer
                    weight = ((cons[k].d - (range +5)) / -20);
                    // With range 140 this is (145 - d) / 20, so d of 0 gives 7.25 and d of 140
                    // gives 0.25.
                    strokeWeight(weight);
                    line(this.cx, this.cy, cons[k].n.cx, cons[k].n.cy);
                }
            }

            strokeWeight(3);
            fill(fil);
            rect(x, y, hw, hw);
        }

        Node(float tx, float ty, float sz) {
            x = tx;
            y = ty;
            hw = sz;
            cx = x + hw / 2;
            cy = y + hw / 2;
            this.setColor(false);

            // Only pairs whose centres are closer than this many pixels get linked.
            range = 140;

            cons = new NearNode[MAXNEIGHBORS];
        }
    }

    /**
     * Pairs a neighbor with its centre distance as one entry in cons.
     */
    class NearNode {

        Node n;
        float d;

        NearNode(Node tn, float td) {
            n = tn;
            d = td;
        }
    }

    public static void main(String args[]) {
        // Launches the sketch by class name, which must match this class.
        PApplet.main(new String[]{"network_toy"});
    }
}

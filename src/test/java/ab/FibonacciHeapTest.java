/*
 * Checks that a FibonacciHeap still returns keys in ascending order after arbitrary nodes are
 * deleted. 200 random keys go in, one minimum comes out, and 80 shuffled nodes are deleted. The
 * remaining 119 must drain in sorted order, after which min() is null.
 */
package ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class FibonacciHeapTest {

    @Test
    public void deleteMinGivesKeysInOrderAfterDeletes() {
        FibonacciHeap fh = new FibonacciHeap();
        // A fixed seed makes the keys, the many duplicates among only 50 values, and the shuffle
        // the same on every run.
        Random r = new Random(7);
        List<FibonacciHeap.Node> lNodes = new ArrayList<FibonacciHeap.Node>();
        for (int i = 0; i < 200; i++) {
            int iKey = r.nextInt(50);
            FibonacciHeap.Node n = new FibonacciHeap.Node(iKey);
            fh.insert(n, iKey);
            lNodes.add(n);
        }
        // The first deleteMin links the roots into trees, so the deletes below also hit inner nodes.
        lNodes.remove(fh.deleteMin());
        Collections.shuffle(lNodes, r);
        for (int i = 0; i < 80; i++) {
            fh.delete(lNodes.remove(0));
        }

        List<Double> lExpected = new ArrayList<Double>();
        for (FibonacciHeap.Node n : lNodes) {
            lExpected.add(n.getKey());
        }
        Collections.sort(lExpected);

        List<Double> lGot = new ArrayList<Double>();
        FibonacciHeap.Node n;
        // deleteMin returning null is taken as the heap being empty, which ends the draining loop.
        while ((n = fh.deleteMin()) != null) {
            lGot.add(n.getKey());
        }
        assertEquals(lExpected, lGot);
        assertNull(fh.min());
    }
}

package ab;

/**
 * A Fibonacci heap of Nodes ordered by their keys, smallest first.
 * <p>
 * insert and min take constant time; deleteMin and delete take amortized logarithmic time.
 */
public class FibonacciHeap
{
    /**
     * An entry of the heap; subclasses carry the payload.
     */
    public static class Node
    {
        private double dKey;
        private Node nParent;
        private Node nChild;
        private Node nLeft;
        private Node nRight;
        private int iDegree;
        private boolean bMark;

        /**
         * A new node is a ring of one, so it can be spliced into any sibling ring as it stands.
         */
        public Node(double dKey)
        {
            this.dKey = dKey;
            nLeft = this;
            nRight = this;
        }

        public double getKey()
        {
            return dKey;
        }
    }

    private Node nMin;

    /**
     * Add a node with the given key.
     */
    public void insert(Node n, double dKey)
    {
        // Every link is reset, so a node removed by deleteMin or delete can be inserted again
        // without stale parent, child, degree or mark.
        n.dKey = dKey;
        n.nParent = null;
        n.nChild = null;
        n.iDegree = 0;
        n.bMark = false;
        n.nLeft = n;
        n.nRight = n;
        addToRootList(n);
    }

    /**
     * @return the node with the smallest key, or null when the heap is empty
     */
    public Node min()
    {
        return nMin;
    }

    /**
     * Remove the node with the smallest key.
     *
     * @return the removed node, or null when the heap is empty
     */
    public Node deleteMin()
    {
        Node z = nMin;
        if (z == null)
        {
            return null;
        }

        // Every child of the minimum moves up to the root list.
        while (z.nChild != null)
        {
            // unlink must come before removeFromSiblings, because it reads n.nRight to move the
            // parent's child pointer to the next sibling. The loop ends when the last child leaves
            // and the pointer becomes null.
            Node x = z.nChild;
            unlink(x);
            removeFromSiblings(x);
            x.nParent = null;
            addToRootList(x);
        }

        // z alone in the root list, even after its children joined it, means the heap is now
        // empty.
        if (z.nRight == z)
        {
            nMin = null;
        }
        else
        {
            // This must read z.nRight before removeFromSiblings turns z into a ring of one.
            // consolidate walks the root list from nMin and finds the true minimum again.
            nMin = z.nRight;
            removeFromSiblings(z);
            consolidate();
        }
        // The removed node leaves as a ring of one.
        z.nLeft = z;
        z.nRight = z;
        return z;
    }

    /**
     * Remove the given node, which must be in this heap.
     */
    public void delete(Node x)
    {
        // cascadingCut runs after cut, so y has already lost x when its mark is tested.
        Node y = x.nParent;
        if (y != null)
        {
            cut(x, y);
            cascadingCut(y);
        }
        // With no parent the node is a root; making it the minimum lets deleteMin remove it.
        nMin = x;
        deleteMin();
    }

    /**
     * Splices n to the right of nMin and overwrites n's own ring links. On equal keys the current
     * minimum stays.
     */
    private void addToRootList(Node n)
    {
        if (nMin == null)
        {
            nMin = n;
            n.nLeft = n;
            n.nRight = n;
            return;
        }
        n.nLeft = nMin;
        n.nRight = nMin.nRight;
        nMin.nRight = n;
        n.nRight.nLeft = n;
        if (n.dKey < nMin.dKey)
        {
            nMin = n;
        }
    }

    /**
     * Leaves the parent's child pointer alone; a child must be passed to unlink first.
     */
    private static void removeFromSiblings(Node n)
    {
        n.nLeft.nRight = n.nRight;
        n.nRight.nLeft = n.nLeft;
        n.nLeft = n;
        n.nRight = n;
    }

    // Keeps the parent's child pointer valid before n leaves the sibling ring.
    private static void unlink(Node n)
    {
        if (n.nParent != null && n.nParent.nChild == n)
        {
            n.nParent.nChild = (n.nRight == n) ? null : n.nRight;
        }
    }

    private void consolidate()
    {
        // Indexed by degree. Cascading cuts keep degrees logarithmic in the heap size, far below
        // 64.
        Node[] naByDegree = new Node[64];

        // Collect the roots first, since linking changes the root list.
        int nRoots = 0;
        Node w = nMin;
        do
        {
            nRoots++;
            w = w.nRight;
        } while (w != nMin);
        // After the counting loop w is back at nMin, so the array starts at the old minimum.
        Node[] naRoots = new Node[nRoots];
        for (int i = 0; i < nRoots; i++)
        {
            naRoots[i] = w;
            w = w.nRight;
        }

        for (int i = 0; i < nRoots; i++)
        {
            Node x = naRoots[i];
            int d = x.iDegree;
            // Two roots of equal degree are linked, and the new root has one degree more, so it
            // may meet another root in the next slot.
            while (naByDegree[d] != null)
            {
                Node y = naByDegree[d];
                // x keeps the smaller key and becomes the parent. On equal keys the later root
                // stays the parent.
                if (y.dKey < x.dKey)
                {
                    Node t = x;
                    x = y;
                    y = t;
                }
                link(y, x);
                naByDegree[d] = null;
                d++;
            }
            naByDegree[d] = x;
        }

        // The root list is rebuilt from the table. addToRootList overwrites each root's old ring
        // links and finds the new minimum.
        nMin = null;
        for (int i = 0; i < naByDegree.length; i++)
        {
            if (naByDegree[i] != null)
            {
                addToRootList(naByDegree[i]);
            }
        }
    }

    // Makes y a child of x.
    private void link(Node y, Node x)
    {
        // y leaves the root list first. It joins x's children just right of x.nChild.
        removeFromSiblings(y);
        y.nParent = x;
        if (x.nChild == null)
        {
            x.nChild = y;
        }
        else
        {
            y.nLeft = x.nChild;
            y.nRight = x.nChild.nRight;
            x.nChild.nRight = y;
            y.nRight.nLeft = y;
        }
        x.iDegree++;
        // A node that becomes a child starts unmarked, so it may lose one child before being cut
        // itself.
        y.bMark = false;
    }

    private void cut(Node x, Node y)
    {
        // x is moved from y's children to the root list. unlink goes first so y's child pointer
        // skips x.
        unlink(x);
        removeFromSiblings(x);
        y.iDegree--;
        x.nParent = null;
        x.bMark = false;
        addToRootList(x);
    }

    /**
     * A root is never marked. A child's first lost child only marks it; the second cuts it and
     * repeats the check one level up.
     */
    private void cascadingCut(Node y)
    {
        Node z = y.nParent;
        if (z != null)
        {
            if (!y.bMark)
            {
                y.bMark = true;
            }
            else
            {
                cut(y, z);
                cascadingCut(z);
            }
        }
    }
}

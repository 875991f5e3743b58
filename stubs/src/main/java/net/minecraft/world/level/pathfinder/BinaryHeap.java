// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.pathfinder.BinaryHeap: only what this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.Arrays;

public class BinaryHeap {
    private Node[] heap = new Node[128];
    private int size;

    public Node insert(Node node) {
        if (node.heapIdx >= 0) {
            throw new IllegalStateException("OW KNOWS!");
        }
        if (this.size == this.heap.length) {
            this.heap = Arrays.copyOf(this.heap, this.size << 1);
        }
        this.heap[this.size] = node;
        node.heapIdx = this.size;
        this.upHeap(this.size++);
        return node;
    }

    public void clear() { this.size = 0; }

    public Node peek() { return this.heap[0]; }

    public Node pop() {
        Node top = this.heap[0];
        this.heap[0] = this.heap[--this.size];
        this.heap[this.size] = null;
        if (this.size > 0) {
            this.downHeap(0);
        }
        top.heapIdx = -1;
        return top;
    }

    public void remove(Node node) {
        this.heap[node.heapIdx] = this.heap[--this.size];
        this.heap[this.size] = null;
        if (this.size > node.heapIdx) {
            if (this.heap[node.heapIdx].f < node.f) {
                this.upHeap(node.heapIdx);
            } else {
                this.downHeap(node.heapIdx);
            }
        }
        node.heapIdx = -1;
    }

    public void changeCost(Node node, float cost) {
        float old = node.f;
        node.f = cost;
        if (cost < old) {
            this.upHeap(node.heapIdx);
        } else {
            this.downHeap(node.heapIdx);
        }
    }

    public int size() { return this.size; }

    private void upHeap(int index) {
        Node node = this.heap[index];
        float cost = node.f;
        while (index > 0) {
            int parent = index - 1 >> 1;
            Node parentNode = this.heap[parent];
            if (!(cost < parentNode.f)) {
                break;
            }
            this.heap[index] = parentNode;
            parentNode.heapIdx = index;
            index = parent;
        }
        this.heap[index] = node;
        node.heapIdx = index;
    }

    private void downHeap(int index) {
        Node node = this.heap[index];
        float cost = node.f;
        while (true) {
            int left = 1 + (index << 1);
            int right = left + 1;
            if (left >= this.size) {
                break;
            }
            Node leftNode = this.heap[left];
            float leftCost = leftNode.f;
            Node rightNode;
            float rightCost;
            if (right >= this.size) {
                rightNode = null;
                rightCost = Float.POSITIVE_INFINITY;
            } else {
                rightNode = this.heap[right];
                rightCost = rightNode.f;
            }
            if (leftCost < rightCost) {
                if (!(leftCost < cost)) {
                    break;
                }
                this.heap[index] = leftNode;
                leftNode.heapIdx = index;
                index = left;
            } else {
                if (!(rightCost < cost)) {
                    break;
                }
                this.heap[index] = rightNode;
                rightNode.heapIdx = index;
                index = right;
            }
        }
        this.heap[index] = node;
        node.heapIdx = index;
    }

    public boolean isEmpty() { return this.size == 0; }

    public Node[] getHeap() { return Arrays.copyOf(this.heap, this.size); }
}

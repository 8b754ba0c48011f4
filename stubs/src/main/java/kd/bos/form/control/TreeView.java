// Stand-in of the platform API (kd.bos.*) for this project: a tree of nodes with the focused node and click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final TreeState state = new TreeState();

    /**
     * Besides keeping the node in roots, this stub prints it through the console host when the
     * view is a standin.FormView, which the platform's tree control does not do; on any other view
     * the node is only stored.
     */
    public void addNode(TreeNode node) {
        roots.add(node);
        if (view instanceof standin.FormView) {
            ((standin.FormView) view).printNode(node, "tree " + key + ": ");
        }
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return listeners;
    }

    public TreeState getTreeState() {
        return state;
    }

    public TreeNode findNode(String id) {
        List<TreeNode> todo = new ArrayList<>(roots);
        while (!todo.isEmpty()) {
            TreeNode n = todo.remove(0);
            if (n.getId().equals(id)) {
                return n;
            }
            if (n.getChildren() != null) {
                todo.addAll(n.getChildren());
            }
        }
        return null;
    }

    /** Moves the focus to a node, as a user's click does. */
    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("text", node.getText());
        focus.put("parentid", node.getParentid());
        focus.put("isParent", node.getChildren() != null && !node.getChildren().isEmpty());
        state.focusNode = focus;
    }

    public static class TreeState {
        private Map<String, Object> focusNode;

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }
}

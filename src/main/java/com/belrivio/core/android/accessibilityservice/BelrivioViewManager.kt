/*
 * Keeps one shared accessibility root node, set through setRoot, and searches its view tree in two
 * ways: by widget class, to pick the focused editable field or step to a later one, and by view id
 * resource name, to find the version, input and output elements. Until setRoot gets a non-null
 * node, every lookup returns null. getFocusedOrFirstEditText rebuilds the shared editTextList on
 * each call, and getNextEditText indexes into that list straight afterwards, so both read the same
 * snapshot of the tree.
 */
package com.belrivio.core.android.accessibilityservice

import android.view.accessibility.AccessibilityNodeInfo
import com.belrivio.core.shared.platform.Log
import java.util.LinkedList

object BelrivioViewManager {
    private const val TAG = "BelrivioViewManager"
    /**
     * Matched against node.className by exact string equality, so a widget whose reported class
     * name is not in this list is not treated as editable.
     */
    private val editableWidgets = arrayListOf("android.widget.EditText", "android.widget.MultiAutoCompleteTextView", "android.widget.AutoCompleteTextView")
    private var root: AccessibilityNodeInfo? = null
    /**
     * Replaced, not appended to, on each getFocusedOrFirstEditText call; it keeps depth-first tree
     * order.
     */
    private var editTextList = LinkedList<AccessibilityNodeInfo>()

    /**
     * Returns the first focused field in tree order, otherwise the first field, and null when
     * there is no root or no editable widget.
     */
    fun getFocusedOrFirstEditText(): AccessibilityNodeInfo? {
        // Refreshing first makes the isFocused checks below reflect the current screen state.
        root?.refresh()
        editTextList = getAllEditText(root)

        if (editTextList.isNotEmpty()) {
            editTextList.forEach { field ->
                if (field.isFocused) {
                    return field
                }
            }

            // If non of the elements is focused, return the first element
            return editTextList[0]
        }

        return null
    }

    fun getNextEditText(offset: Int = 1): AccessibilityNodeInfo? {
        val current = getFocusedOrFirstEditText()

        if (current != null) {
            // Wraps around the end of the list, so with three fields, the focused one at index 2
            // and offset 1, the index is (2 + 1) % 3 = 0, the first field.
            val index = (editTextList.indexOf(current) + offset) % editTextList.size

            return editTextList[index]
        }

        return null
    }

    /**
     * Pre-order depth-first walk that does not descend into a matched editable widget, so editable
     * nodes nested inside one are not collected; a null node or child adds nothing.
     */
    private fun getAllEditText(node: AccessibilityNodeInfo?): LinkedList<AccessibilityNodeInfo> {
        val list = LinkedList<AccessibilityNodeInfo>()

        if (node != null) {
            if (editableWidgets.contains(node.className)) {
                list.add(node)
            } else {
                for (i in 0 until node.childCount) {
                    list.addAll(getAllEditText(node.getChild(i)))
                }
            }
        }

        return list
    }

    /**
     * The depth argument only sets the log indentation of the search; it does not limit how deep
     * the search goes.
     */
    fun tryToFindBELRIVIOVersionField(depth: Int = 0): AccessibilityNodeInfo? {
        if (root != null) {
            return tryToFindBELRIVIOField(
                "BELRIVIO-VERSION-ELEMENT", root!!, depth
            )
        }

        return null
    }

    fun tryToFindBELRIVIOInputField(depth: Int = 0): AccessibilityNodeInfo? {
        if (root != null) {
            return tryToFindBELRIVIOField(
                "BELRIVIO-INPUT-ELEMENT", root!!, depth
            )
        }

        return null
    }

    fun tryToFindBELRIVIOOutputField(depth: Int = 0): AccessibilityNodeInfo? {
        if (root != null) {
            return tryToFindBELRIVIOField(
                "BELRIVIO-OUTPUT-ELEMENT", root!!, depth
            )
        }

        return null
    }

    /**
     * Depth-first search in which the first node whose id matches, ignoring case, wins. Each
     * visited node is refreshed and logged with one '>' per level, so a node at depth 2 is logged
     * as ">> " followed by the node.
     */
    private fun tryToFindBELRIVIOField(id: String, root: AccessibilityNodeInfo, depth: Int = 0): AccessibilityNodeInfo? {
        root.refresh()
        Log.d(TAG, ">".repeat(depth) + " " + root.toString())

        if (root.viewIdResourceName != null && root.viewIdResourceName.equals(id, ignoreCase = true)) {
            return root;
        } else {
            for (i in 0 until root.childCount) {
                val childNode = root.getChild(i)

                if (childNode != null) {
                    val result = tryToFindBELRIVIOField(
                        id,
                        childNode,
                        depth + 1
                    )

                    if (result != null) {
                        return result
                    }
                }
            }
        }

        return null;
    }

    /**
     * Passing null clears the root, so every later lookup returns null.
     */
    fun setRoot(root: AccessibilityNodeInfo?) {
        this.root = root;
    }
}

/*
 * Builds the text box overlay: a layout whose close and front buttons call the supplied callbacks
 * and whose container gets one text row per requested line, then fills those rows from
 * updateTextBoxText calls. The rows are kept in textViews in display order, which updateTexts
 * relies on to pair text i with row i.
 */
package overlay

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class TextBoxView @SuppressLint("InflateParams") constructor(
        context: Context,
        map: Map<*, *>,
        close: () -> Unit,
        front: () -> Unit) {

    val textViews: MutableList<TextView> = mutableListOf()

    lateinit var view: View

    init {
        view = LayoutInflater.from(context).inflate(R.layout.text_box_view, null)

        // 容器
        val container = view.findViewById<LinearLayout>(R.id.text_box_group)

        // 关闭按钮
        val closeButton = view.findViewById<ImageView>(R.id.close_button)
        // A button missing from the layout is simply not wired.
        closeButton?.setOnClickListener {
            close()
        }

        // 前置按钮
        val frontButton = view.findViewById<ImageView>(R.id.front_button)
        frontButton?.setOnClickListener {
            front()
        }

        // 容器存在时
        if (container != null) {
            // 文字条数
            val num = map["num"] as Int
            // 字体大小
            val fontSize = map["fontSize"] as Int

            // 清除现有控件
            textViews.clear()
            container.removeAllViews()

            // 添加控件
            for (i in 0 until num) {
                // A num of zero or less adds no rows. Each row's textSize is set in sp, and weight
                // 1 splits the container's spare space evenly among the rows.
                val tv =  LayoutInflater.from(context).inflate(R.layout.text_view, null) as TextView
                tv.textSize = fontSize.toFloat()
                tv.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1F)
                container.addView(tv)
                textViews.add(tv)
            }
        }
    }

    /**
     * Empties only the list; the rows stay in the container, but later updates change nothing
     * because no rows are left to index.
     */
    fun clearTextViews() {
        textViews.clear()
    }

    fun handleCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        return when (call.method) {
            "updateTextBoxText" -> {
                // A non-list argument makes this cast throw before any row changes.
                val texts = call.arguments as List<String>
                updateTexts(texts)
                result.success(true)
                true
            }
            else -> {
                false
            }
        }
    }

    private fun updateTexts(texts: List<String>) {
        Log.d("updateText==","更新文字框")
        // Text i goes to row i. Texts beyond the rows are dropped, and rows without a text keep
        // their old content.
        for (i in 0 until minOf(texts.size, textViews.size)) {
            val tv = textViews[i];
            tv.text = texts[i]
        }
    }
}

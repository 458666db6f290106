// Stands for the view properties that the Kotlin Android Extensions plugin (not in Kotlin 2)
// generated for layout stop_draganddrop_option_cell: the two that OptionsAdapter uses, looked up by id.
package kotlinx.android.synthetic.main.stop_draganddrop_option_cell.view

import android.view.View
import android.widget.ImageView
import com.aldenor.orpheodroidui.R

val View.image: ImageView
    get() = findViewById(R.id.image)

val View.userAnswerImageView: ImageView
    get() = findViewById(R.id.userAnswerImageView)

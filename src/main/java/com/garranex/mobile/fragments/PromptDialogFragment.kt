/*
 * Builds a confirmation-style TermaBlurDialog from constructor values: a title, a prompt, an
 * action button label and an optional icon. The companion factories pick the action label and icon
 * for delete, confirm, agree and change-zone prompts. onCreateView copies those values into the
 * layout. Both buttons dismiss the dialog first and then run a callback that the caller assigns
 * after construction. The values live only in fields and are not put in a Bundle, so an instance
 * built with the no-argument constructor has an empty title, prompt and label and no-op callbacks.
 */
package com.garranex.mobile.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.view.components.TermaBlurDialog

/**
 * promptText is typed Any, but onCreateView only displays a String or a Spanned. Any other type
 * leaves the prompt view as the layout defines it.
 */
class PromptDialogFragment(
    private val promptText: Any,
    private val title: String,
    private val actionButtonText: String,
    private val iconResourceId: Int? = null
) : TermaBlurDialog() {
    /**
     * Both callbacks default to no-ops, so a dialog shown without them still closes cleanly when a
     * button is tapped.
     */
    var onActionButtonClicked: () -> Unit = {}
    var onCancelButtonClicked: () -> Unit = {}

    /**
     * Sets onActionButtonClicked, for callers that pass the action as a function argument.
     */
    @JvmName("setOnActionButtonClickedAction")
    fun setOnActionButtonClicked(action: () -> Unit) { onActionButtonClicked = action }

    companion object {
        /**
         * Uses the general delete label and the bin drawable, so this is the only factory that
         * shows an icon.
         */
        fun createForDelete(promptText: String, title: String, ctx: Context): PromptDialogFragment {
            return PromptDialogFragment(
                promptText = promptText,
                title = title,
                actionButtonText = ctx.getString(R.string.general_delete),
                iconResourceId = R.drawable.bin
            )
        }

        /**
         * ack is a string resource id that replaces the default label. For example, ack = null
         * gives general_confirm.
         */
        fun createForConfirm(promptText: String, title: String, ctx: Context, ack: Int? = null ): PromptDialogFragment {
            return PromptDialogFragment(
                promptText = promptText,
                title = title,
                actionButtonText = ctx.getString(ack?: R.string.general_confirm)
            )
        }
        /**
         * Takes a Spanned so that links inside the prompt become tappable through
         * LinkMovementMethod in onCreateView.
         */
        fun createForAgree(promptText: Spanned, title: String, ctx: Context, ack: Int? = null): PromptDialogFragment {
            return PromptDialogFragment(
                promptText = promptText,
                title = title,
                actionButtonText = ctx.getString(ack?: R.string.general_confirm)
            )
        }

        fun createForChangeZone(promptText: String, title: String, ctx: Context, ack: Int? = null ): PromptDialogFragment {
            return PromptDialogFragment(
                promptText = promptText,
                title = title,
                actionButtonText = ctx.getString(ack?: R.string.general_confirm)
            )
        }

    }

    constructor() : this("", "", "")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_prompt_dialog, container, false)

        view.findViewById<TextView>(R.id.prompt_dialog_title).apply {
            text = title
        }
        // A String is never Spanned, so at most one of these two branches sets the prompt.
        if(promptText is String){
            view.findViewById<TextView>(R.id.prompt_dialog_text_view).apply {
                text = promptText
            }
        }
        if(promptText is Spanned){
            view.findViewById<TextView>(R.id.prompt_dialog_text_view).apply {
                text = promptText
                // Without this movement method, ClickableSpans in the text render but do not
                // respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
            }
        }

        if (iconResourceId != null) {
            view.findViewById<ImageView>(R.id.prompt_dialog_icon).apply {
                visibility = View.VISIBLE
                setImageResource(iconResourceId)
            }
        } else {
            view.findViewById<ImageView>(R.id.prompt_dialog_icon).apply {
                // GONE rather than INVISIBLE, so the missing icon takes no space in the layout.
                visibility = View.GONE
            }
        }

        view.findViewById<Button>(R.id.prompt_dialog_action_button).apply {
            text = actionButtonText
            setOnClickListener {
                // Dismissal happens before the callback, so the callback runs after the dialog has
                // started closing.
                dismiss()
                onActionButtonClicked.invoke()
            }
        }

        view.findViewById<Button>(R.id.prompt_dialog_cancel_button).setOnClickListener {
            dismiss()
            onCancelButtonClicked.invoke()
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Touching outside cancels the dialog, but only the cancel button's listener calls
        // onCancelButtonClicked.
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}

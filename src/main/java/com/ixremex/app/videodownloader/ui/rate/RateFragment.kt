/*
 * Shows a star-rating dialog whose bar is driven by the view model's rate value and whose buttons
 * write to the disk cache. Opening the view starts the view model's fill animation, which sets the
 * bar to 5. OK with a rating above four opens the store listing; a lower rating offers feedback by
 * mail instead, and Cancel just closes. OK with a low rating and Cancel both rewrite the cached
 * "minTotalSuccess" count, while a high rating stores the "isShowRateToUser" flag.
 */
package com.ixremex.app.videodownloader.ui.rate

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import by.kirich1409.viewbindingdelegate.viewBinding
import com.blankj.utilcode.util.CacheDiskUtils
import com.ixremex.app.videodownloader.databinding.FragmentRateBinding
import com.ixremex.app.videodownloader.ext.runWithTryCatch
import com.ixremex.app.videodownloader.ui.base.BaseDialogFragment
import com.ixremex.app.videodownloader.util.StoreUtils
import com.ixremex.downloader.app.videodownloader.R
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseDialogFragment::class)
class RateFragment : Hilt_RateFragment(R.layout.fragment_rate) {
    private val binding: FragmentRateBinding by viewBinding(FragmentRateBinding::bind)

    private val viewModel: RateViewModel by viewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Runs on the dialog before it is shown, so the window is created without a title bar.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onViewCreated(view: View) {
        // Bound to the view lifecycle, so updates stop once the view is destroyed; each posted
        // value from 1 to 5 sets the bar.
        viewModel._rate.observe(viewLifecycleOwner) {
            binding.ratingBar.rating = it
        }

        // Called after the observer is registered, so every animated step reaches the bar.
        viewModel.guideRate()

        binding.btnOk.setOnClickListener {
            // The comparison is strict, so a rating of exactly 4 takes the feedback branch.
            if (binding.ratingBar.rating > 4f) {
                dismiss()

                CacheDiskUtils.getInstance().put("isShowRateToUser", "1", -1)
                StoreUtils.openStoreWithPackage(requireContext(), requireContext().packageName)
            } else {
                // A missing or non-numeric cached value counts as 1.
                val minTotalSuccess = CacheDiskUtils.getInstance().getString("minTotalSuccess", "1").toIntOrNull() ?: 1

                // Only a stored 1 becomes 5; any other value becomes 10, so 1 → 5, 5 → 10 and 10 →
                // 10.
                val nextMinTotalSuccess = if (minTotalSuccess != 1) 10 else 5

                CacheDiskUtils.getInstance().put("minTotalSuccess", nextMinTotalSuccess.toString(), -1)

                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.feedback)
                    .setMessage(R.string.msg_feedback)
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        dismiss()
                    }
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        dismiss()

                        val model = "Device: " + Build.MODEL

                        val subjectMail = "[" + getString(R.string.feedback) + "] " + getString(R.string.app_name)
                        val bodyMail = "App: ixremex_version_1.2 / 2" + "\n" +
                                model + "\n" +
                                "---" + "\n\n" +
                                "[" + getString(R.string.feedback) + "]" + "\n"

                        val intent = Intent(Intent.ACTION_SENDTO).apply {
                            data = Uri.parse("mailto:")

                            putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@contact.example"))
                            putExtra(Intent.EXTRA_SUBJECT, subjectMail)
                            putExtra(Intent.EXTRA_TEXT, bodyMail)
                        }

                        // The mail intent starts only if some app can handle mailto, and the start
                        // call runs inside runWithTryCatch.
                        if (intent.resolveActivity(requireContext().packageManager) != null) {
                            runWithTryCatch {
                                startActivity(intent)
                            }
                        }
                    }
                    .show()
            }
        }

        binding.btnCancel.setOnClickListener {
            // Applies the same update as the low-rating path, so closing the dialog without rating
            // changes the cached count in the same way.
            val minTotalSuccess = CacheDiskUtils.getInstance().getString("minTotalSuccess", "1").toIntOrNull() ?: 1

            val nextMinTotalSuccess = if (minTotalSuccess != 1) 10 else 5

            CacheDiskUtils.getInstance().put("minTotalSuccess", nextMinTotalSuccess.toString(), -1)

            dismiss()
        }
    }
}

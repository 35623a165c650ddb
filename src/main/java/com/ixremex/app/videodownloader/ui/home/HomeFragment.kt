/*
 * Hosts the app's bottom-navigation shell and a draggable player sheet above it, linking both to
 * the shared player and to back presses. Its nested navigation host drives the bottom menu, and
 * each move to one of several listed destinations asks the activity to try an interstitial ad. The
 * player sheet's behavior is looked up in onViewCreated and stored, and the media observer, click
 * observer, slide callback and back handler all act on it. The observer is built in onCreate, so
 * it must exist before onViewCreated attaches it. Sliding the sheet or leaving picture-in-picture
 * shifts the bottom navigation down by a fraction of its own y.
 */
package com.ixremex.app.videodownloader.ui.home

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.NavigationUI
import by.kirich1409.viewbindingdelegate.viewBinding
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ixremex.app.videodownloader.databinding.FragmentHomeBinding
import com.ixremex.app.videodownloader.ext.isOpen
import com.ixremex.app.videodownloader.ext.mainActivity
import com.ixremex.app.videodownloader.model.PlayerItem
import com.ixremex.app.videodownloader.player.PlayerSharedViewModel
import com.ixremex.app.videodownloader.player.TubePlayer
import com.ixremex.app.videodownloader.ui.playing.TubeLockableSheetBehavior
import com.ixremex.downloader.app.videodownloader.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(Fragment::class)
class HomeFragment : Hilt_HomeFragment(R.layout.fragment_home) {
    private val binding by viewBinding(FragmentHomeBinding::bind)

    @Inject
    lateinit var tubePlayer: TubePlayer

    private val playerSharedViewModel by activityViewModels<PlayerSharedViewModel>()
    private var playerBehavior: TubeLockableSheetBehavior<ViewGroup>? = null
    /**
     * Built once in onCreate, so the same observer instance is attached again each time the view
     * is recreated.
     */
    private lateinit var currentMediaObserver: Observer<PlayerItem>
    private var backPressedCallback: BackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        currentMediaObserver = Observer<PlayerItem> { newItem ->

            if (ScreenUtils.isFullScreen(requireActivity())) {
                // Media changes that arrive while the activity is full screen leave the sheet
                // untouched.
                return@Observer
            }

            // Reveal the player sheet the first time a media item arrives
            val playerBehavior = playerBehavior
            // A peek height of zero marks a sheet that has never been shown; once it is set to a
            // non-zero value, later items skip this block.
            if (playerBehavior != null && playerBehavior.peekHeight == 0) {
                playerBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                playerBehavior.peekHeight =
                    SizeUtils.dp2px(resources.getInteger(R.integer.playing_peek_height).toFloat())
            }


        }
    }

    override fun onDestroyView() {
        // The callback was added with viewLifecycleOwner, so the dispatcher drops it on its own
        // when the view is destroyed; this only clears the reference.
        backPressedCallback = null
        super.onDestroyView()
    }


    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        if (isInPictureInPictureMode) {
            binding.bottomNavParent.visibility = View.GONE
        } else {
            val playerBehavior = this.playerBehavior
            val isSheetOpen = playerBehavior?.isOpen() == true

            if (isSheetOpen) {
                binding.bottomNavParent.apply {
                    visibility = View.VISIBLE
                    // Places the bar at a quarter of its y, the same offset onSlide gives at a
                    // slide offset of 1; for y = 800 that is 800 - 600 = 200. If the sheet is not
                    // open, nothing here undoes the GONE set on entering picture-in-picture.
                    translationY = binding.bottomNavParent.y - (binding.bottomNavParent.y * 0.75f)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        backPressedCallback = BackPressedCallback().also {
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it)
        }

        // Navigation
        val navHostFragment = binding.navFragment.getFragment<NavHostFragment>()
        with(navHostFragment) {
            binding.homeBottomMenu.let {
                NavigationUI.setupWithNavController(it, navController)

                it.setOnItemReselectedListener { item ->
                    item.itemId.let {
                        // The bottom-most back stack entry; reselecting its item does nothing, and
                        // any other reselection pops back to that item's destination while keeping
                        // it on the stack.
                        val topDestinationId = navController.currentBackStack.value.firstOrNull()?.destination?.id

                        when {
                            it == topDestinationId -> Unit
                            it == R.id.menuHome -> {
                                navController.popBackStack(R.id.menuHome, false)
                            }
                            else -> navController.popBackStack(it, false)
                        }
                    }
                }
            }
        }

        navHostFragment.navController
            .addOnDestinationChangedListener { _, destination, _ ->
                when (destination.id) {
                    R.id.downloadFragment, R.id.folderDetailFragment, R.id.homeFragment, R.id.libraryFragment, R.id.searchDetailFragment, R.id.searchFragment -> {
                        // mainActivity() may return null, in which case no ad is attempted.
                        mainActivity()?.tryShowInterstitialAd()
                    }

                    else -> Unit
                }
            }


        // playing
        playerBehavior = BottomSheetBehavior.from(binding.fragmentPlaying) as TubeLockableSheetBehavior<ViewGroup>

        playerBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                binding.bottomNavParent.apply {
                    // Reduces to y * slideOffset / 4, so the bar sits at 0 when the sheet is
                    // collapsed and at a quarter of y when it is expanded; for y = 800 and offset
                    // 0.5 it moves 100 pixels.
                    translationY = y - (y * (1 - (slideOffset / 4)))
                }
            }
        })

        tubePlayer.currentMedia.observe(viewLifecycleOwner, currentMediaObserver)

        playerSharedViewModel.mutableUserClickedVideo.observe(viewLifecycleOwner) {
            // Any click value, whatever its content, expands the sheet.
            playerBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Enabled from the start, so while the view exists this handler takes every back press.
     */
    inner class BackPressedCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            try {
                val navController = findNavController()
                val currentDestination = navController.currentDestination
                val isOnHome =
                    currentDestination != null && currentDestination.id == R.id.homeFragment

                // Off the home destination, or if the lookup throws, the press ends here with no
                // action.
                if (!isOnHome) {
                    return
                }
            } catch (th: Exception) {
                return
            }

            val behavior = this@HomeFragment.playerBehavior
            when {
                // Collapse player, if it's expanded
                behavior != null && behavior.state == BottomSheetBehavior.STATE_EXPANDED -> {
                    behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }

                // If player isn't playing anything, show ad
                !tubePlayer.isPlaying() -> requireActivity().findNavController(R.id.nav_host_fragment)
                    .navigate(R.id.action_global_to_exit_ad)

                else -> {
                    // While media is playing, sends the task to the background instead of
                    // finishing the activity, so playback is not cut off.
                    this@HomeFragment.activity?.moveTaskToBack(true)
                }
            }
        }
    }
}

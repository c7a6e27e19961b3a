/*
 * Hosts the app's whole Compose UI. The system splash stays up until the first composition
 * commits, and then a NavHost runs splash, guide, permission and home, with settings, memory lane,
 * swipe sessions and VIP reached from there. A lifecycle observer rechecks photo permission on
 * every resume. It tells the repository when access newly appears, and it sends the user back to
 * the permission screen when access is gone. Shared objects come from the application's container,
 * and localized titles are resolved once and passed into view-model factories. Routes carry an
 * album type name and a numeric key, and the swipe route decodes them into a title.
 */
package com.lorletia.swipenow

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lorletia.swipenow.domain.AlbumType
import com.lorletia.swipenow.ui.guide.GuideRoute
import com.lorletia.swipenow.ui.home.HomeRoute
import com.lorletia.swipenow.ui.home.HomeViewModel
import com.lorletia.swipenow.ui.memorylane.MemoryLaneRoute
import com.lorletia.swipenow.ui.permission.PermissionRoute
import com.lorletia.swipenow.ui.settings.SettingsRoute
import com.lorletia.swipenow.ui.splash.SplashRoute
import com.lorletia.swipenow.ui.swipe.SwipeRoute
import com.lorletia.swipenow.ui.swipe.SwipeViewModel
import com.lorletia.swipenow.ui.theme.SwipeNowTheme
import com.lorletia.swipenow.ui.vip.NewVipRoute
import com.lorletia.swipenow.util.formatHomeMonthTitle
import com.lorletia.swipenow.data.repo.PhotoRepository
import com.lorletia.swipenow.user.UserManager
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash-screen library requires installSplashScreen to be called before super.onCreate.
    val splash = installSplashScreen()
    super.onCreate(savedInstanceState)
    // On exit the splash view is removed at once, with no custom exit animation.
    splash.setOnExitAnimationListener { provider -> provider.remove() }
    enableEdgeToEdge()
    val app = application as SwipeNowApp
    // The splash keep-on-screen condition reads this flag and composition writes it, so both sides
    // share one atomic flag.
    val splashReady = AtomicBoolean(false)

    // The splash stays visible for as long as this returns true, that is, until the first
    // SideEffect sets the flag.
    splash.setKeepOnScreenCondition { !splashReady.get() }

    setContent {
      // SideEffect runs after each successful composition. The first run releases the splash, and
      // later runs only set the flag to true again.
      SideEffect {
        splashReady.set(true)
      }
      SwipeNowTheme {
        Surface(
          modifier = Modifier.fillMaxSize(),
          color = Color.Transparent,
        ) {
          val navController = rememberNavController()
          val userManager = app.container.userManager
          val photoRepository = app.container.photoRepository

          val lifecycleOwner = LocalLifecycleOwner.current
          // This holds the last known permission state, so a resume can tell a change from no
          // access to access apart from access that was already there.
          val hasPhotoAccess = remember { mutableStateOf(photoRepository.hasPhotoPermission()) }
          // The effect is keyed on the lifecycle owner and the nav controller. If either changes,
          // onDispose removes the old observer before a new one is added, so observers never pile
          // up.
          DisposableEffect(lifecycleOwner, navController) {
            val observer = LifecycleEventObserver { _, event ->
              if (event == Lifecycle.Event.ON_RESUME) {
                val granted = photoRepository.hasPhotoPermission()
                if (granted) {
                  // The repository is notified only on a change from denied to granted, so
                  // repeated resumes while access holds do not notify it again.
                  if (!hasPhotoAccess.value) {
                    photoRepository.notifyPermissionGranted()
                  }
                  hasPhotoAccess.value = true
                  // Granting access clears any earlier skip, so a later revocation forces the
                  // permission screen again.
                  userManager.skippedPhotoPermission = false
                } else {
                  hasPhotoAccess.value = false
                  // A redirect happens only for users who agreed to the privacy policy and did not
                  // choose to skip the permission.
                  if (!userManager.skippedPhotoPermission && userManager.hasAgreedPrivacyPolicy) {
                    val currentRoute = navController.currentBackStackEntry?.destination?.route
                    when (currentRoute) {
                      // No redirect here: null means no destination yet, splash and guide pick the
                      // permission route themselves through destinationAfterGuideOrSplash, and
                      // permission is already showing.
                      null, "splash", "guide", "permission" -> Unit
                      else -> {
                        navController.navigate("permission") {
                          launchSingleTop = true
                          // popUpTo(0) inclusive clears the whole back stack, so Back cannot
                          // return to a screen that needs photo access.
                          popUpTo(0) { inclusive = true }
                        }
                      }
                    }
                  }
                }
              }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose {
              lifecycleOwner.lifecycle.removeObserver(observer)
            }
          }

          val context = LocalContext.current
          
          // Localized month names, indexed by month - 1
          val monthNames = remember {
            listOf(
              context.getString(R.string.jan),
              context.getString(R.string.feb),
              context.getString(R.string.mar),
              context.getString(R.string.apr),
              context.getString(R.string.may),
              context.getString(R.string.jun),
              context.getString(R.string.jul),
              context.getString(R.string.aug),
              context.getString(R.string.sep),
              context.getString(R.string.oct),
              context.getString(R.string.nov),
              context.getString(R.string.dec),
            )
          }
          
          // These strings are resolved once at this level, so the home factory and the swipe title
          // lookup use the same text.
          val titleRecents = stringResource(R.string.recents)
          val titleRandom = stringResource(R.string.random)
          val titleOnThisDay = stringResource(R.string.on_this_day)
          // VIP entry point; currently does nothing.
          val onVipClick: () -> Unit = { }
          // Every launch starts at splash. Each onboarding step later removes itself from the back
          // stack.
          NavHost(navController = navController, startDestination = "splash") {
            composable("splash") {
              SplashRoute(
                userManager = userManager,
                onNext = {
                  val next = if (!userManager.isNotFirstGuide) "guide" else destinationAfterGuideOrSplash(photoRepository, userManager)
                  navController.navigate(next) { popUpTo("splash") { inclusive = true } }
                },
              )
            }
            composable("guide") {
              GuideRoute(
                userManager = userManager,
                onFinished = {
                  navController.navigate(destinationAfterGuideOrSplash(photoRepository, userManager)) {
                    popUpTo("guide") { inclusive = true }
                  }
                },
              )
            }
            composable("permission") {
              // This is fixed when the permission entry first composes, so the flag does not
              // change while the screen is open even if userManager changes.
              val startIntroOnly = remember {
                !userManager.isNotFirstUseApp
              }
              PermissionRoute(
                userManager = userManager,
                photoRepository = photoRepository,
                startIntroOnly = startIntroOnly,
                onNext = {
                  navController.navigate("home") {
                    // Dropping the permission entry means Back from home does not reopen the
                    // permission screen.
                    popUpTo("permission") { inclusive = true }
                  }
                },
              )
            }
            composable(
              route = "home",
              exitTransition = {
                slideOutHorizontally(targetOffsetX = { fullWidth -> -fullWidth / 4 }, animationSpec = tween(280))
              },
              popEnterTransition = {
                slideInHorizontally(initialOffsetX = { fullWidth -> -fullWidth / 4 }, animationSpec = tween(280))
              },
            ) {
              // The formatter is remembered per monthNames list. A month outside 1..12 falls back
              // to its number, so month 13 gives "13".
              val monthTitle = remember(monthNames) {
                { year: Int, month: Int -> 
                  val monthName = monthNames.getOrElse(month - 1) { month.toString() }
                  formatHomeMonthTitle(year, month, monthName) 
                }
              }
              // The ViewModel is scoped to the home back stack entry. The factory and its titles
              // are used only when the instance is first created.
              val homeVm: HomeViewModel =
                viewModel(
                  factory =
                    HomeViewModel.factory(
                      context,
                      photoRepository,
                      recentsTitle = titleRecents,
                      randomTitle = titleRandom,
                      todayTitle = titleOnThisDay,
                      monthTitle = monthTitle,
                    ),
                )
              HomeRoute(
                viewModel = homeVm,
                userManager = userManager,
                onStartSession = { key, type -> navController.navigate("swipe/$type/$key") },
                onVipClick = onVipClick,
                onMemoryTimeline = {
                  navController.navigate("memoryLane/true")
                },
                onOpenSettings = { navController.navigate("settings") },
              )
            }
            // Settings enters and leaves from the right edge, while home shifts by a quarter width
            // behind it.
            composable(
              route = "settings",
              enterTransition = { slideInHorizontally(initialOffsetX = { it }, animationSpec = tween(280)) },
              exitTransition = { slideOutHorizontally(targetOffsetX = { it }, animationSpec = tween(280)) },
              popEnterTransition = { slideInHorizontally(initialOffsetX = { fullWidth -> -fullWidth / 4 }, animationSpec = tween(280)) },
              popExitTransition = { slideOutHorizontally(targetOffsetX = { it }, animationSpec = tween(280)) },
            ) {
              SettingsRoute(
                onBack = { navController.popBackStack() },
              )
            }
            composable(
              route = "memoryLane/{fromHome}",
              arguments = listOf(navArgument("fromHome") { type = NavType.BoolType }),
            ) { backStackEntry ->
              val fromHome = backStackEntry.arguments?.getBoolean("fromHome") ?: true
              MemoryLaneRoute(
                repo = photoRepository,
                userManager = userManager,
                onClose = { navController.popBackStack() },
                onOpenDay = { y, m, d ->
                  val day = (y.toLong() * 10_000L) + (m.toLong() * 100L) + d.toLong()
                  if (fromHome) {
                    // Opened from home, the swipe session is pushed on top of memory lane, so Back
                    // returns to memory lane.
                    navController.navigate("swipe/${AlbumType.TODAY.name}/$day")
                  } else {
                    // Pop back to home (keeping it) before opening the day
                    navController.navigate("swipe/${AlbumType.TODAY.name}/$day") {
                      // Otherwise everything above home is popped, including this memory lane and
                      // the swipe session under it, and home stays.
                      popUpTo("home") { inclusive = false }
                    }
                  }
                },
                onOpenMonth = onVipClick,
                showHero = fromHome,
              )
            }
            composable(
              route = "swipe/{type}/{key}",
              arguments =
                listOf(
                  navArgument("type") { type = NavType.StringType },
                  navArgument("key") { type = NavType.LongType },
                ),
              enterTransition = { slideInHorizontally(initialOffsetX = { it }, animationSpec = tween(280)) },
              exitTransition = { slideOutHorizontally(targetOffsetX = { it }, animationSpec = tween(280)) },
              popEnterTransition = { slideInHorizontally(initialOffsetX = { it }, animationSpec = tween(280)) },
              popExitTransition = { slideOutHorizontally(targetOffsetX = { it }, animationSpec = tween(280)) },
            ) { backStackEntry ->
              val typeName = backStackEntry.arguments?.getString("type").orEmpty()
              // A missing key becomes 0.
              val sessionKey = backStackEntry.arguments?.getLong("key") ?: 0L
              // valueOf throws on an unknown or empty name. runCatching turns that into null, and
              // null falls back to the raw type name as the title.
              val albumType = runCatching { AlbumType.valueOf(typeName) }.getOrNull()
              val title =
                when (albumType) {
                  AlbumType.RECENTS -> titleRecents
                  AlbumType.RANDOM -> titleRandom
                  AlbumType.TODAY -> titleOnThisDay
                  AlbumType.MONTH -> {
                    // A MONTH key is year × 100 + month, so key 1207 gives year 12 and month 7.
                    val year = (sessionKey / 100L).toInt()
                    val month = (sessionKey % 100L).toInt()
                    val monthName = monthNames.getOrElse(month - 1) { month.toString() }
                    "$monthName $year"
                  }
                  null -> typeName
                }
              // The key gives each type and session pair its own ViewModel instance rather than a
              // cached one for another session.
              val vm: SwipeViewModel =
                viewModel(
                  key = "swipe-$typeName-$sessionKey",
                  factory =
                    SwipeViewModel.factory(
                      repo = photoRepository,
                      userManager = userManager,
                      typeName = typeName,
                      key = sessionKey,
                      titleFallback = title,
                    ),
                )
              // The collection repository is taken straight from the container rather than passed
              // through the ViewModel.
              SwipeRoute(
                viewModel = vm,
                collectionRepository = app.container.collectionRepository,
                userManager = userManager,
                onBack = { navController.popBackStack() },
                onVipClick = onVipClick,
                onSessionComplete = { hasMoreQueued ->
                   if (hasMoreQueued) {
                     // With more queued, this swipe entry is popped first and memory lane opens in
                     // from-home mode, so Back skips the finished session.
                     navController.popBackStack()
                     navController.navigate("memoryLane/true")
                   } else {
                     // Here the swipe stays on the stack. Opening a day from this memory lane
                     // later pops everything back to home.
                     navController.navigate("memoryLane/false")
                   }
                },
              )
            }
            composable("vip") {
              // Closing pops back to whichever screen opened VIP.
              NewVipRoute(
                onClose = { navController.popBackStack() },
                manager = userManager,
              )
            }
          }
        }
      }
    }
  }

  /** Route to open once the splash or guide is done. */
  private fun destinationAfterGuideOrSplash(photoRepository: PhotoRepository, userManager: UserManager): String {
    // Home is chosen when access is granted, or when the user agreed to the policy and chose to
    // skip the permission. In every other case it is the permission screen.
    return if (photoRepository.hasPhotoPermission() || (userManager.hasAgreedPrivacyPolicy && userManager.skippedPhotoPermission)) {
      "home"
    } else {
      "permission"
    }
  }

}

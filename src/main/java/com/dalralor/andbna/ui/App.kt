/*
 * Builds the app's top-level Compose UI. PanelApp exposes repository settings and a shared
 * bottom-bar visibility flag as composition locals, then hands off to PanelAppContent.
 * PanelAppContent shows onboarding until it is finished; after that it shows a NavDisplay whose
 * back stack starts at Route.Main and changes in this code only through push and pop. The run
 * mode, the bot revision counter and the onboarding flags live in PanelAppContent and are changed
 * by callbacks passed down to the screens. MainTabs draws the four-page pager with Material or
 * Miuix bars, depending on LocalUiMode.
 */
package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AreaChart
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.data.OnboardStore
import com.dalralor.andbna.data.PrefsWatch
import com.dalralor.andbna.data.SettingsRepositoryImpl
import com.dalralor.andbna.local.ModeStore
import com.dalralor.andbna.local.PullBack
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.ui.component.PanelTokens
import com.dalralor.andbna.ui.component.SecondaryTopBar
import com.dalralor.andbna.ui.component.bottombar.BottomBarDestination
import com.dalralor.andbna.ui.component.bottombar.BottomBarMiuix
import com.dalralor.andbna.ui.component.bottombar.rememberMainPagerState
import com.dalralor.andbna.ui.design.Size
import com.dalralor.andbna.ui.screen.colorpalette.ColorPaletteScreen
import com.dalralor.andbna.ui.screen.colorpalette.LocalPaletteBack
import com.dalralor.andbna.ui.theme.LocalEnableBlur
import com.dalralor.andbna.ui.theme.LocalEnableFloatingBottomBar
import com.dalralor.andbna.ui.theme.LocalEnableFloatingBottomBarBlur
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.TopAppBar
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.blur.rememberLayerBackdrop
import top.yukonga.miuix.kmp.nav.core.NavDisplay
import top.yukonga.miuix.kmp.nav.core.NavDisplayEffects
import top.yukonga.miuix.kmp.nav.core.NavKey
import top.yukonga.miuix.kmp.nav.core.navBackStackOf
import top.yukonga.miuix.kmp.nav.core.rememberNavSystemCornerRadius
import top.yukonga.miuix.kmp.nav.transition.NavSwipeDirection
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun PanelApp() {
    // Remembered so the same repository instance backs the composition locals across
    // recompositions.
    val repository = remember { SettingsRepositoryImpl() }
    PrefsWatch.observed()

    // Starts visible. MainTabs reads this state through LocalBottomBarVisible to decide whether to
    // draw the bottom bar and how much bottom inset the pages get.
    val visibilityState = remember { mutableStateOf(true) }
    CompositionLocalProvider(
        LocalEnableFloatingBottomBar provides repository.enableFloatingBottomBar,
        LocalEnableFloatingBottomBarBlur provides repository.enableFloatingBottomBarBlur,
        LocalEnableBlur provides repository.enableBlur,
        LocalBottomBarVisible provides visibilityState
    ) {
        PanelAppContent()
    }
}

@Composable
fun PanelAppContent() {
    val ctx = LocalContext.current
    // These metrics are passed to most screens below, so they share one set of measurements.
    val m = rememberMetrics()

    // Read from ModeStore only on first composition. Afterwards it changes in memory through the
    // HeroDetail and ModePick callbacks, and it is re-read when onboarding finishes.
    var mode by remember { mutableStateOf(ModeStore.initial(ctx)) }
    var needsOnboard by remember { mutableStateOf(OnboardStore.required(ctx)) }
    // 重看引导时递增，让引导页整体重建
    var onboardEpoch by remember { mutableIntStateOf(0) }
    // The early return leaves everything below out of composition. When onboarding is replayed,
    // the back stack, pager state and botsRev are dropped, and they start fresh at Route.Main,
    // page 0 and 0 once it completes.
    if (needsOnboard) {
        key(onboardEpoch) {
            // Completion marks onboarding done before clearing the flag. It then re-reads the
            // mode, so the main screens start from whatever ModeStore holds after onboarding
            // rather than the value read before it.
            OnboardingScreen {
                OnboardStore.markDone(ctx)
                needsOnboard = false
                mode = ModeStore.initial(ctx)
                PullBack.poke(ctx)
            }
        }
        return
    }

    // Bot 列表变更计数：编辑/新建 bot 后递增，触发 Bot 页刷新
    var botsRev by remember { mutableIntStateOf(0) }
    // Route.Main is the root entry, and pop never removes it, so the stack always keeps at least
    // this key.
    val backStack = remember { navBackStackOf(Route.Main) }
    // The page count of 4 must match the four labels and the four page branches in MainTabs.
    val mainPagerState = rememberPagerState(initialPage = 0) { 4 }
    val mainPager = rememberMainPagerState(mainPagerState)
    // Re-runs every time the pager's current page changes, so mainPager is re-synced after swipes
    // as well as after programmatic scrolls.
    LaunchedEffect(mainPagerState.currentPage) { mainPager.syncPage() }
    CompositionLocalProvider(LocalMainPagerState provides mainPager) {

    // System back goes through pop, so back on the root entry leaves the stack unchanged.
    NavDisplay(
        backStack = backStack,
        onBack = { pop(backStack) },
        display = NavDisplayEffects(
            predictiveBackEdgeCornerRadius = rememberNavSystemCornerRadius(),
        ),
    ) {
        // The root entry disables swipe navigation.
        entry<Route.Main>(swipeDirection = NavSwipeDirection.None) {
            // The arguments are positional, and several neighbouring lambdas have the same type.
            // Swapping two of them still compiles but wires a tap to the wrong route.
            MainTabs(
                m,
                mode,
                mainPagerState,
                { push(backStack, Route.HeroDetail) },
                { appid: String -> push(backStack, Route.Tasks(appid)) },
                { appid: String -> push(backStack, Route.MemDetail(appid)) },
                { appid: String -> push(backStack, Route.BotEdit(appid)) },
                { push(backStack, Route.BotAdd) },
                botsRev,
                { push(backStack, Route.ModePick) },
                { push(backStack, Route.Log) },
                { push(backStack, Route.ThemePalette) },
                { push(backStack, Route.Texts) },
                { push(backStack, Route.About) },
                { push(backStack, Route.ModelConfig) },
                {
                    // 重看引导：清除完成标记并重建引导页
                    OnboardStore.reset(ctx)
                    // Bumping the epoch together with setting the flag makes the next composition
                    // take the early-return onboarding branch with a new key, so the whole
                    // NavDisplay leaves composition.
                    onboardEpoch += 1
                    needsOnboard = true
                },
            )
        }

        // Picking a mode here updates the in-memory mode and pokes PullBack, but it neither writes
        // ModeStore nor pops the screen, unlike ModePick.
        entry<Route.HeroDetail> {
            HeroDetailScreen(
                m,
                { pop(backStack) },
                { picked: RunMode ->
                    mode = picked
                    PullBack.poke(ctx)
                },
            )
        }

        entry<Route.Log> { LogScreen(m) { pop(backStack) } }

        // Keying the remembered lambda on backStack keeps its identity stable across
        // recompositions, so readers of LocalPaletteBack do not see a new value each time.
        entry<Route.ThemePalette> {
            // 配色页的返回操作通过 LocalPaletteBack 传入
            val paletteBack =
                remember(backStack) {
                    { pop(backStack) }
                }
            CompositionLocalProvider(LocalPaletteBack provides paletteBack) {
                ColorPaletteScreen()
            }
        }

        // Choosing a mode writes ModeStore first, then updates the state, pokes PullBack and pops.
        // If the pop came first, this entry would leave before the new mode was recorded.
        entry<Route.ModePick> {
            ModePickScreen(
                m,
                mode,
                true,
                { picked: RunMode ->
                    ModeStore.set(ctx, picked)
                    mode = picked
                    PullBack.poke(ctx)
                    pop(backStack)
                },
                { pop(backStack) },
            )
        }

        entry<Route.About> { AboutScreen(m) { pop(backStack) } }

        entry<Route.ModelConfig> { ModelConfigScreen(m) { pop(backStack) } }

        entry<Route.Texts> {
            TextsPage(0.dp) { pop(backStack) }
        }

        // The appid carried in the route selects which bot's tasks are shown.
        entry<Route.Tasks> { route -> TasksScreen(m, route.appid) { pop(backStack) } }

        // Returning from the editor pops first, then increments botsRev, so the Bots page gets a
        // new revision value when it is shown again.
        entry<Route.BotEdit> { route ->
            BotEditScreen(m, route.appid) {
                pop(backStack)
                botsRev += 1
            }
        }

        entry<Route.BotAdd> {
            // The save callback ignores the new appid and only bumps botsRev. Leaving this screen
            // still goes through its separate back callback.
            BotAddScreen(m, { pop(backStack) }, { _: String -> botsRev += 1 })
        }

        // 记忆详情子页：标题默认为"记忆"，加载到 bot 名后替换
        entry<Route.MemDetail> { route ->
            val memTitle = remember(route.appid) { mutableStateOf("记忆") }
            // The bot's name from BotStore, looked up on IO; an unknown appid keeps the default title.
            LaunchedEffect(route.appid) { setBotTitle(ctx, route, memTitle) }

            SecondaryPage(
                title = memTitle.value,
                subtitle = "这个 bot 的全部记忆",
                onBack = { pop(backStack) },
            ) {
                MemoryDetailContent(m, route.appid, 0.dp)
            }
        }
    }
    }
}

/**
 * Does nothing if the key is already anywhere in the stack. For example, with [Main, Log] a second
 * push of Log adds nothing, and pushing Main from a deeper page neither adds nor reorders
 * anything.
 */
private fun push(
    backStack: SnapshotStateList<NavKey>,
    key: Route,
) {
    if (!backStack.contains(key)) {
        backStack.add(key)
    }
}

/**
 * Keeps the root. With [Main] nothing happens; with [Main, Log] the stack becomes [Main].
 */
private fun pop(backStack: SnapshotStateList<NavKey>) {
    if (backStack.size > 1) backStack.removeLastOrNull()
}

/** 二级页：带标题、副标题和返回按钮的顶栏，内容铺满剩余区域。 */
@Composable
private fun SecondaryPage(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Only UiMode.Material gets the Material bar; every other mode falls through to the Miuix
    // SecondaryTopBar.
    when (LocalUiMode.current) {
        UiMode.Material -> {
            Scaffold(
                topBar = {
                    androidx.compose.material3.TopAppBar(
                        title = {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The subtitle sits under the title in a smaller, muted style, as
                                // on the main tabs.
                                Text(title, style = MaterialTheme.typography.titleMedium)
                                Text(
                                    subtitle,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        },
                        navigationIcon = {
                            IconButton(onClick = onBack) {
                                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
                            }
                        },
                    )
                },
                containerColor = MaterialTheme.colorScheme.background,
            ) { pad ->
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .padding(pad),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The Scaffold padding goes onto the Box, so the content starts below the top
                    // bar and stays inside the system insets.
                    content()
                }
            }
        }
        else -> {
            // This is the same layout as the Material branch, built with the Miuix top bar and
            // surface color.
            Scaffold(
                topBar = {
                    SecondaryTopBar(title, subtitle, onBack)
                },
                containerColor = MiuixTheme.colorScheme.surface,
            ) { pad ->
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .padding(pad),
                    contentAlignment = Alignment.TopStart,
                ) {
                    content()
                }
            }
        }
    }
}

// 主界面四个分页（状态/记忆/Bot/设置）及其顶栏、底栏。
@Composable
private fun MainTabs(
    metrics: Metrics,
    mode: RunMode,
    pagerState: PagerState,
    onOpenDetail: () -> Unit,
    onOpenTasks: (String) -> Unit,
    onOpenMemDetail: (String) -> Unit,
    onOpenBotEdit: (String) -> Unit,
    onOpenBotAdd: () -> Unit,
    botsRev: Int,
    onOpenMode: () -> Unit,
    onOpenLog: () -> Unit,
    onOpenTheme: () -> Unit,
    onOpenTexts: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenModelConfig: () -> Unit,
    onReplayOnboarding: () -> Unit,
) {
    // ctx is used off the main thread by the bot-count poll below.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // 顶栏显示已启用的 bot 数，每 3 秒轮询一次
    var enabledBotCount by remember { mutableIntStateOf(0) }
    // Loops until MainTabs leaves composition, which cancels the effect. Each count runs on the IO
    // dispatcher, and any failure becomes 0 instead of ending the loop.
    LaunchedEffect(Unit) {
        while (true) {
            enabledBotCount =
                withContext(Dispatchers.IO) {
                    runCatching { countEnabledBots(ctx) }.getOrDefault(0)
                }
            delay(3_000)
        }
    }

    // 副标题 = 当前模式 + 已启用 bot 数；标题 = 当前分页名称
    val subtitle = "${modeText(mode)} · $enabledBotCount 个 bot"
    val labels = listOf("状态", "记忆", "Bot", "设置")
    // Falls back to the first label if currentPage is ever outside 0..3.
    val title = labels.getOrElse(pagerState.currentPage) { "状态" }
    // Both scroll behaviors are created whatever the UI mode. Only the one matching isMaterial is
    // connected to the nested scroll and to the top bar.
    val miuixBehavior = MiuixScrollBehavior()
    val materialBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior(rememberTopAppBarState())
    val surfaceColor = MiuixTheme.colorScheme.surface
    // The backdrop paints the surface color before the content, so the layer captured for the
    // floating bar is opaque where pages draw nothing.
    val layerBackdrop = rememberLayerBackdrop {
        drawRect(surfaceColor)
        drawContent()
    }
    // 悬浮底栏实测高度（像素），未测得前为 0
    var barHeightPx by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val safetyGap = PanelTokens.BottomBarSafetyGap
    // Before the bar is measured, the pad is Size.Bar plus two gaps. After measurement, the real
    // height replaces Size.Bar; for example, 120 px at density 3 gives 40.dp plus one gap.
    val barBottomPad =
        (if (barHeightPx > 0) with(density) { barHeightPx.toDp() } else Size.Bar + safetyGap) + safetyGap
    val isFloatingBarVisible = LocalBottomBarVisible.current.value
    // With the floating bar hidden, pages keep only the safety gap at the bottom.
    val pagerBottomPad = if (!isFloatingBarVisible) safetyGap else barBottomPad
    val isMaterial = LocalUiMode.current == UiMode.Material

    // The inset is a parameter so both scaffolds can reuse this pager with their own bottom
    // spacing.
    val pagerContent: @Composable (Dp) -> Unit = { pageInset ->
        Box(
            modifier =
                if (isMaterial) {
                    // In Material mode, scroll events drive the collapsing LargeTopAppBar.
                    Modifier
                        .fillMaxSize()
                        .nestedScroll(materialBehavior.nestedScrollConnection)
                } else {
                    // In Miuix mode, the pager is also recorded into layerBackdrop, which
                    // BottomBarMiuix draws from.
                    Modifier
                        .fillMaxSize()
                        .layerBackdrop(layerBackdrop)
                        .nestedScroll(miuixBehavior.nestedScrollConnection)
                },
        ) {
            // With beyondViewportPageCount at 0, only pages in view are composed, so a page's
            // composition state is recreated when it is swiped back into view.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 0,
            ) { page ->
                val currentPage = pagerState.currentPage
                Box(modifier = Modifier.fillMaxSize()) {
                    // StatusPage and BotsPage are told whether they are the settled page;
                    // SettingsPage always receives true.
                    when (page) {
                        0 -> StatusPage(currentPage == 0, pageInset, onOpenDetail, mode)
                        1 -> LocalTextsContent(metrics, pageInset, onOpenMemDetail)
                        2 ->
                            BotsPage(
                                metrics,
                                currentPage == 2,
                                pageInset,
                                botsRev,
                                onOpenTasks,
                                onOpenBotEdit,
                                onOpenBotAdd,
                            )
                        else ->
                            SettingsPage(
                                metrics,
                                true,
                                pageInset,
                                onOpenMode,
                                onOpenLog,
                                onOpenTheme,
                                onOpenTexts,
                                onOpenAbout,
                                onOpenModelConfig,
                                onReplayOnboarding,
                                mode,
                            )
                    }
                }
            }
        }
    }

    // The Material branch measures its bottom inset from the Scaffold padding. The Miuix branch
    // uses the floating bar's measured height instead.
    if (isMaterial) {
        Scaffold(
            topBar = {
                LargeTopAppBar(
                    title = {
                        Column {
                            Text(title, style = MaterialTheme.typography.headlineSmall)
                            Text(
                                subtitle,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    },
                    actions = {
                        IconButton(onClick = { scope.launch { pagerState.animateScrollToPage(0) } }) {
                            Icon(
                                Icons.Rounded.AreaChart,
                                contentDescription = "状态",
                            )
                        }
                    },
                    scrollBehavior = materialBehavior,
                )
            },
            bottomBar = {
                if (isFloatingBarVisible) {
                    // An item's index in BottomBarDestination.entries is the pager page it scrolls
                    // to, so the entry order must follow the page order.
                    NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                        BottomBarDestination.entries.forEachIndexed { index, destination ->
                            NavigationBarItem(
                                selected = pagerState.currentPage == index,
                                onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                                icon = { Icon(destination.icon, contentDescription = null) },
                                label = { Text(stringResource(destination.label)) },
                            )
                        }
                    }
                }
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { pad ->
            val layoutDirection = LocalLayoutDirection.current
            // The inset is the Scaffold's bottom padding (the NavigationBar, when shown) plus the
            // gap. The pages apply it themselves, because the Box below sets its own bottom
            // padding to zero.
            val pageInset = pad.calculateBottomPadding() + safetyGap
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(
                            pad.calculateLeftPadding(layoutDirection),
                            pad.calculateTopPadding(),
                            pad.calculateRightPadding(layoutDirection),
                            0.dp,
                        ),
            ) {
                // Content fills the area above the NavigationBar and reserves the inset inside
                // each page.
                pagerContent(pageInset)
            }
        }
    } else {
        // Only horizontal system-bar and cutout insets are given to the content. The top is
        // covered by the TopAppBar padding and the bottom by pagerBottomPad.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = title,
                    largeTitle = title,
                    subtitle = subtitle,
                    actions = {
                        IconButton(onClick = { scope.launch { pagerState.animateScrollToPage(0) } }) {
                            Icon(
                                Icons.Rounded.AreaChart,
                                contentDescription = "状态",
                            )
                        }
                    },
                    scrollBehavior = miuixBehavior,
                )
            },
            containerColor = surfaceColor,
            contentWindowInsets =
                WindowInsets.systemBars
                    .union(WindowInsets.displayCutout)
                    .only(WindowInsetsSides.Horizontal),
        ) { pad ->
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(pad),
            ) {
                // Pages draw under the floating bar and keep pagerBottomPad clear at the bottom.
                pagerContent(pagerBottomPad)
                if (isFloatingBarVisible) {
                    // The wrapper exists to measure the bar, and it writes the height only when it
                    // changes, so a layout pass does not trigger a recomposition when the size
                    // stays the same. The new height feeds barBottomPad on the next composition.
                    Box(
                        modifier =
                            Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .onSizeChanged { size ->
                                    if (size.height != barHeightPx) barHeightPx = size.height
                                },
                    ) {
                        // The bar samples layerBackdrop, the layer recorded from the pager above.
                        BottomBarMiuix(null, layerBackdrop, Modifier.align(Alignment.BottomCenter))
                    }
                }
            }
        }
    }
}

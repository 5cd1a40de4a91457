/*
 * Animates the pager forward one page from its current page.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun advanceWalkthroughPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}

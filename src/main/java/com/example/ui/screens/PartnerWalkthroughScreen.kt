/*
 * Shows a swipeable first-run pager built from a fixed slide list, with one full-width button
 * under it. The pager state decides both which slide is drawn and which button appears. Earlier
 * pages get a Next button that advances the pager from a coroutine. The last page gets a button
 * that saves the seen flag through PartnerViewModel and then hands control back through
 * onFinished. Colours and text shades come from the palette of the active theme.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CurrencyRupee
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.PartnerAmberBright
import com.example.ui.theme.PartnerAmberGold
import com.example.ui.theme.PartnerEmeraldOnline
import com.example.ui.theme.PartnerSafetyRed
import com.example.ui.theme.partnerPalette
import com.example.viewmodel.PartnerViewModel
import kotlinx.coroutines.launch

/**
 * Each slide is read by position as badge, title, subtitle, highlight pill, icon and accent
 * colour. The list size sets the page count, so a new slide adds a page and moves the finishing
 * button onto it.
 */
private val walkthroughSlides = listOf(
    PartnerWalkthroughSlide("DUTY", "Go online in one tap", "Switch on from the Duty tab to receive nearby companion requests.", "30 s to accept each offer", Icons.Default.PowerSettingsNew, PartnerEmeraldOnline),
    PartnerWalkthroughSlide("SAFETY", "Public venues, always", "Start with the customer's 4-digit OTP, check in mid-session and stop anytime with SOS.", "24/7 Trust & Safety Desk", Icons.Default.HealthAndSafety, PartnerSafetyRed),
    PartnerWalkthroughSlide("EARNINGS", "Keep 80% of every session", "Earnings reach your wallet when a session completes; withdraw to UPI twice a week.", "80% net partner share", Icons.Default.CurrencyRupee, PartnerAmberGold),
)

/** First-run pager; the last page's button records the walkthrough as seen. */
@Composable
fun PartnerWalkthroughScreen(onFinished: () -> Unit) {
    val palette = partnerPalette()
    val context = LocalContext.current
    // The page count is passed as a lambda over the slide list, here three.
    val pagerState = rememberPagerState { walkthroughSlides.size }
    // This scope belongs to the composition, so a page change still running is cancelled if the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // safeDrawingPadding keeps content clear of system bars and cutouts. The tag lets UI tests
    // check that the walkthrough is gone once the flag is saved.
    Column(
        modifier = Modifier.fillMaxSize().background(palette.screenBackground).safeDrawingPadding().padding(24.dp).testTag("partner_walkthrough"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // weight(1f) gives the pager all the height the button leaves, so the button stays pinned
        // at the bottom.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            val slide = walkthroughSlides[page]
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon is decorative, and the badge and title below carry the slide's meaning.
                Icon(slide.icon, contentDescription = null, tint = slide.accentColor, modifier = Modifier.size(72.dp))
                Text(slide.badge, color = slide.accentColor, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                Text(slide.title, color = palette.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Text(slide.subtitle, color = palette.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
                // RoundedCornerShape(50) means 50 percent corners, which turns the surface into a
                // pill around its text.
                Surface(shape = RoundedCornerShape(50), color = palette.amberSoftBg) {
                    Text(slide.highlightPill, color = palette.amberAccentText, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
                }
            }
        }
        // With three slides lastIndex is 2, so pages 0 and 1 show Next and page 2 shows the finish
        // button. Swiping to the last page switches the button just as pressing Next does.
        if (pagerState.currentPage < walkthroughSlides.lastIndex) {
            Button(
                onClick = { scope.launch { advanceWalkthroughPage(pagerState) } },
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("walkthrough_next")
            ) { Text("Next", fontWeight = FontWeight.ExtraBold) }
        } else {
            // The flag is written before onFinished runs, so it is already saved even if the
            // caller drops this screen at once.
            Button(
                onClick = {
                    PartnerViewModel.setHasSeenOnboarding(context, true)
                    onFinished()
                },
                colors = ButtonDefaults.buttonColors(containerColor = PartnerAmberBright),
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("walkthrough_got_it")
            ) { gotItButtonContent() }
        }
    }
}

/*
 * Draws the partner app's launch splash and its loading placeholders in Jetpack Compose, plus a
 * press-to-shrink click modifier. The splash drives four looping values from one infinite
 * transition and uses them for a pulsing radar ring, a breathing emblem and a progress bar that
 * grows and shrinks. The two skeleton layouts are built only from rounded boxes, and each box gets
 * partnerShimmerWave, which runs its own transition and paints a moving gradient whose colors
 * follow LocalIsPartnerDarkTheme. bouncyClickable links one remembered interaction source to both
 * the press scale and the click handler, and fires haptics before the caller's callback.
 */
package com.example.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.LocalIsPartnerDarkTheme
import com.example.ui.theme.PartnerAmberGold
import com.example.ui.theme.PartnerEmeraldOnline
import com.example.ui.theme.PartnerSlateCard
import com.example.ui.theme.PartnerSlateSurface
import com.example.ui.theme.partnerPalette

@Composable
fun BuddyNowPartnerLaunchSplash(modifier: Modifier = Modifier) {
    val palette = partnerPalette()
    val isDark = LocalIsPartnerDarkTheme.current
    // A single transition drives all four animated values, so they stay on one clock for as long
    // as the splash is composed.
    val transition = rememberInfiniteTransition(label = "partner_launch_splash")
    // This shares its 1,200 ms duration and Restart mode with radarAlpha, so the ring grows while
    // it fades. It starts at 0.55 times the base radius with alpha 0.45 and ends at 1.45 times
    // with alpha 0, then jumps back.
    val radarPulse by transition.animateFloat(
        initialValue = 0.55f,
        targetValue = 1.45f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "radar_pulse_1"
    )
    val radarAlpha by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "radar_alpha_1"
    )
    // Reverse mode swings the emblem scale from 0.96 up to 1.05 and back again, so one full
    // in-and-out cycle takes 1,300 ms.
    val emblemBreath by transition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(650, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "emblem_breath"
    )
    // This value is used as a width fraction, so the bar fill moves between 15% and 100% of the
    // 180 dp track (about 27 dp to 180 dp). It is a looping animation and is not tied to any real
    // loading progress.
    val progressShimmer by transition.animateFloat(
        initialValue = 0.15f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(850, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "progress_shimmer"
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(palette.screenBackground)
            .testTag("partner_opening_splash"),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier.size(132.dp),
                contentAlignment = Alignment.Center
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    val center = Offset(size.width / 2f, size.height / 2f)
                    // The base radius is 28% of the smaller canvas side, about 37 dp in the 132 dp
                    // box. At the top of the pulse the stroked ring reaches 37 × 1.45 × 1.18 ≈ 63
                    // dp, which still fits inside the 66 dp half-width.
                    val radius = size.minDimension * 0.28f
                    drawCircle(
                        color = PartnerAmberGold.copy(alpha = radarAlpha),
                        radius = radius * radarPulse,
                        center = center
                    )
                    // The outer stroked ring is 18% wider than the filled disc and slightly more
                    // transparent, so it reads as a trailing wave.
                    drawCircle(
                        color = PartnerEmeraldOnline.copy(alpha = radarAlpha * 0.85f),
                        radius = radarPulse * 1.18f * radius,
                        center = center,
                        style = Stroke(width = 3.dp.toPx())
                    )
                }
                // The scale sits before the border in the chain, so the gold outline breathes
                // together with the emblem surface.
                Surface(
                    modifier = Modifier
                        .size(76.dp)
                        .scale(emblemBreath)
                        .border(1.5.dp, PartnerAmberGold.copy(alpha = 0.45f), CircleShape),
                    shape = CircleShape,
                    color = palette.cardSurface,
                    shadowElevation = 6.dp
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // Emblem: two columns of circles plus a small accent dot in the lower right corner.
                        Canvas(Modifier.size(44.dp)) {
                            // The left-hand circles use this theme-dependent color, and the
                            // right-hand circles always use the gold accent.
                            val body = Color(if (isDark) 0xFFF8FAFC else 0xFF090D16)
                            // Every radius and center is a fraction of the canvas size, so the
                            // emblem redraws to scale at any size. At 44 dp the top circles have a
                            // radius of 0.17 × 44 ≈ 7.5 dp and the bottom circles 0.21 × 44 ≈ 9.2
                            // dp.
                            drawCircle(body, size.width * 0.17f, Offset(size.width * 0.31f, size.height * 0.27f))
                            drawCircle(PartnerAmberGold, size.width * 0.17f, Offset(size.width * 0.69f, size.height * 0.27f))
                            drawCircle(body, size.width * 0.21f, Offset(size.width * 0.31f, size.height * 0.71f))
                            drawCircle(PartnerAmberGold, size.width * 0.21f, Offset(size.width * 0.69f, size.height * 0.71f))
                            // The white disc must be drawn before the emerald one at the same
                            // center. That order leaves a white rim 0.03 of the width wide, about
                            // 1.3 dp at 44 dp, around the green dot.
                            drawCircle(Color.White, size.width * 0.11f, Offset(size.width * 0.84f, size.height * 0.82f))
                            drawCircle(PartnerEmeraldOnline, size.width * 0.08f, Offset(size.width * 0.84f, size.height * 0.82f))
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Text(
                text = buildAnnotatedString {
                    // The three spans are appended back to back with different colors and weights.
                    // Only "Buddy " carries a space, so nothing separates the first two words.
                    withStyle(SpanStyle(color = palette.textPrimary, fontWeight = FontWeight.Medium)) { append("Hey") }
                    withStyle(SpanStyle(color = PartnerAmberGold, fontWeight = FontWeight.SemiBold)) { append("Buddy ") }
                    withStyle(SpanStyle(color = palette.textPrimary, fontWeight = FontWeight.Bold)) { append("Partner") }
                },
                fontSize = 28.sp,
                letterSpacing = (-0.5).sp
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Earn Respectfully · Keep 80% Net",
                color = palette.textSecondary,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(22.dp))
            // RoundedCornerShape(50) is a percentage, which gives the track pill-shaped ends. The
            // inner fill is clipped the same way, so its leading edge stays rounded as its width
            // changes.
            Box(
                modifier = Modifier
                    .width(180.dp)
                    .height(6.dp)
                    .clip(RoundedCornerShape(50))
                    .background(palette.subtleSurface),
                contentAlignment = Alignment.TopStart
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progressShimmer)
                        .height(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Brush.horizontalGradient(listOf(PartnerAmberGold, PartnerEmeraldOnline)))
                )
            }
        }
    }
}

@Composable
fun PartnerRadarSkeletonScreen(modifier: Modifier = Modifier) {
    val palette = partnerPalette()
    // The layout is a header placeholder, a 230 dp block and two list-card placeholders, with 14
    // dp between them.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = palette.cardSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Box(
                    modifier = Modifier
                        .width(128.dp)
                        .height(14.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .partnerShimmerWave()
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(230.dp)
                .clip(RoundedCornerShape(22.dp))
                .partnerShimmerWave()
        )

        // Exactly two card placeholders are drawn, whatever the amount of real content that will
        // later replace them.
        repeat(2) {
            Card(
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = palette.cardSurface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.size(40.dp).clip(CircleShape).partnerShimmerWave())
                        // weight(1f) gives the two text bars all the width left in the row, which
                        // keeps the 62 dp pill pinned to the row's end.
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f)) {
                            Box(modifier = Modifier.width(132.dp).height(13.dp).clip(RoundedCornerShape(7.dp)).partnerShimmerWave())
                            Box(modifier = Modifier.width(94.dp).height(10.dp).clip(RoundedCornerShape(6.dp)).partnerShimmerWave())
                        }
                        Box(modifier = Modifier.width(62.dp).height(23.dp).clip(RoundedCornerShape(12.dp)).partnerShimmerWave())
                    }
                    Box(modifier = Modifier.fillMaxWidth().height(185.dp).clip(RoundedCornerShape(14.dp)).partnerShimmerWave())
                }
            }
        }
    }
}

@Composable
fun PartnerEarningsSkeletonCard() {
    // One 150 dp block sits above three 78 dp rows. The function takes no modifier, so callers
    // cannot resize or position it from outside.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(22.dp))
                .partnerShimmerWave()
        )
        repeat(3) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(78.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .partnerShimmerWave()
            )
        }
    }
}

/**
 * composed gives each element that uses this modifier its own remembered transition, so every
 * placeholder box animates independently. Callers clip before calling it, so the gradient is
 * painted inside the rounded shape.
 */
fun Modifier.partnerShimmerWave(): Modifier = composed {
    val isDark = LocalIsPartnerDarkTheme.current
    val transition = rememberInfiniteTransition(label = "partner_shimmer")
    // The offsets are raw pixels, not dp, so the sweep covers the same number of pixels on every
    // screen density. The gradient start moves from -400 px to 1,200 px in 1,150 ms, then jumps
    // back because of Restart mode.
    val shimmerOffset by transition.animateFloat(
        initialValue = -400f,
        targetValue = 1_200f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_150, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmer_offset"
    )
    // Both palettes put the lighter color in the middle, so the moving gradient shows as a bright
    // band between two darker edges.
    val colors = if (isDark) {
        listOf(PartnerSlateCard, PartnerSlateSurface, PartnerSlateCard)
    } else {
        listOf(Color(0xFFE2E8F0), Color(0xFFF8FAFC), Color(0xFFE2E8F0))
    }
    background(
        brush = Brush.linearGradient(
            colors = colors,
            start = Offset(shimmerOffset, 0f),
            end = Offset(shimmerOffset + 340f, 180f)
        )
    )
}

/**
 * Scales the element down while pressed and performs haptic feedback before invoking [onClick].
 */
fun Modifier.bouncyClickable(
    enabled: Boolean = true,
    hapticType: HapticFeedbackType = HapticFeedbackType.LongPress,
    onClick: () -> Unit
): Modifier = composed {
    val haptics = LocalHapticFeedback.current
    // Remembering the source keeps the same instance across recompositions. It has to be the one
    // passed to clickable, because otherwise isPressed would never see the press events.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // The target is 0.96 while pressed and 1 otherwise. The damping ratio of 0.60 is below 1, so
    // the element overshoots slightly on release before it settles.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1f,
        animationSpec = spring(dampingRatio = 0.60f, stiffness = 400f),
        label = "bouncy_click_scale"
    )
    this
        .scale(scale)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClick = remember(haptics, hapticType, onClick) {
                {
                    // Haptic feedback fires before the caller's callback runs.
                    haptics.performHapticFeedback(hapticType)
                    onClick()
                }
            }
        )
}

/*
 * Shows the partner's live position on a Leaflet street map inside a WebView, with Compose
 * overlays for status, coordinates, zoom and recenter. buildPartnerLeafletHtml produces the page
 * once, when the WebView is created, and bakes in the values current at that moment. Every later
 * change to position, zoom, pickup, route, online state or theme reaches the map only through the
 * LaunchedEffect, which builds a call to window.updatePartnerMap and runs it in the page. The
 * WebView reference and the loaded flag are shared state set from the factory and its callbacks.
 * No update is sent until both are set and a non-zero fix exists.
 */
package com.example.ui.components

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.location.SnappedCurbFix
import com.example.location.TurnByTurnRouteResult
import com.example.ui.theme.LocalIsPartnerDarkTheme
import com.example.ui.theme.PartnerAmberBright
import com.example.ui.theme.PartnerAmberGold
import com.example.ui.theme.PartnerEmeraldOnline
import com.example.ui.theme.partnerPalette
import java.util.Locale
import kotlin.math.abs

/**
 * Interactive Leaflet street map of the partner's live position, with pickup marker,
 * route polyline, zoom +/- buttons, a recenter control and a 5-decimal coordinates readout.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun RealPartnerInteractiveMapView(
    partnerFix: SnappedCurbFix,
    isPartnerOnline: Boolean,
    pickupLat: Double? = null,
    pickupLng: Double? = null,
    pickupVenueLabel: String? = null,
    routeResult: TurnByTurnRouteResult? = null,
    routeProgress: Float = 0.25f,
    mapHeight: Dp = 265.dp,
    onRecenter: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val palette = partnerPalette()
    val isDark = LocalIsPartnerDarkTheme.current
    
    // Zoom is kept between 11 and 19 by the buttons. It is sent as a float to the page, so a value
    // such as 16.5 reaches Leaflet unchanged.
    var currentZoom by remember { mutableFloatStateOf(16f) }
    // Counts recenter taps, so each tap re-runs the map update even when the zoom is unchanged.
    var recenterTaps by remember { mutableIntStateOf(0) }
    var showCoordsTooltip by remember { mutableStateOf(false) }
    // Set to true either when the page finishes loading or when a tile layer reports loaded
    // through the JS bridge, whichever comes first. It is part of the effect's keys, so the first
    // update is sent as soon as it turns true.
    var isMapLoadedSuccessfully by remember { mutableStateOf(false) }
    // Filled in by the AndroidView factory and read by the effect. It is cleared when the
    // composable is disposed, so a destroyed view is never scripted.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }

    // Only the exact pair 0.0, 0.0 counts as "no fix". Any other coordinate, even one with poor
    // accuracy, shows the map instead of the shimmer.
    val hasLiveLocation = !(partnerFix.latitude == 0.0 && partnerFix.longitude == 0.0)
    
    // getDefaultUserAgent throws when no system WebView provider can be loaded, so a thrown error
    // means the map is skipped. In that case, with a live fix, only the container background and
    // the overlays are drawn. The check runs once per context.
    val hasSystemWebView = remember(context) {
        try {
            WebSettings.getDefaultUserAgent(context)
            true
        } catch (_: Throwable) { false }
    }

    // A change to any key cancels the previous run and starts a new one, so only the newest state
    // is pushed to the page.
    LaunchedEffect(
        partnerFix.latitude,
        partnerFix.longitude,
        currentZoom,
        recenterTaps,
        pickupLat,
        pickupLng,
        pickupVenueLabel,
        routeResult,
        isPartnerOnline,
        isDark,
        isMapLoadedSuccessfully
    ) {
        val view = webViewRef
        // All three conditions are required: the view must exist, the page must have loaded and a
        // real fix must be present. Before that the HTML's own initial values are what the map
        // shows.
        if (view != null && isMapLoadedSuccessfully && hasLiveLocation) {
            try {
                // For example, the points (1.0, 2.0) and (3.0, 4.0) become "[1.0,2.0],[3.0,4.0]",
                // which is wrapped in brackets below to form a JS array of pairs. A null route
                // gives "" and so "[]", which makes the page skip the polyline and use setView
                // instead.
                val polylineArrayJson = routeResult?.polylinePoints?.joinToString(",") { "[${it.latitude},${it.longitude}]" } ?: ""
                // A pickup is sent only when both values are non-null and not both zero. Otherwise
                // the JS literal null is passed and the page removes any pickup marker without
                // drawing a new one.
                val pickupLatVal = if (pickupLat != null && pickupLng != null && (pickupLat != 0.0 || pickupLng != 0.0)) "[${pickupLat},${pickupLng}]" else "null"
                // The label ends up in a JS string literal and then in the marker's HTML
                val safePickupLabel = (pickupVenueLabel ?: "Customer Pickup").replace("'", "").replace("\"", "")
                    .replace("\\", "").replace("\n", " ").replace("\r", " ")
                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                
                // The argument order must match updatePartnerMap(newLat, newLng, newZoom, online,
                // pickupPt, pickupLabel, routePts, darkFlag) in the HTML. Booleans print as JS
                // true/false literals. A label such as "Bar's <Deli>" arrives as 'Bars
                // &lt;Deli&gt;'. When a route of two or more points is present, the page fits the
                // route bounds (capped at zoom 17) and ignores newZoom.
                val script = "if(window.updatePartnerMap){window.updatePartnerMap(${partnerFix.latitude},${partnerFix.longitude},${currentZoom},${isPartnerOnline},$pickupLatVal,'$safePickupLabel',[$polylineArrayJson],${isDark});}"
                // The null callback means the script's return value is discarded. Any exception
                // from the whole block is swallowed, so a failed update simply leaves the map as
                // it was.
                view.evaluateJavascript(script, null)
            } catch (_: Throwable) {}
        }
    }

    // Shows through the transparent WebView until tiles draw, and behind the overlays when no
    // WebView is available.
    val containerBg = if (isDark) Color(0xFF0B1120) else Color(0xFFF1EFE9)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(mapHeight)
            .clip(RoundedCornerShape(22.dp))
            .border(1.dp, palette.borderSubtle, RoundedCornerShape(22.dp))
            .background(containerBg)
            .testTag("partner_interactive_map"),
        contentAlignment = Alignment.TopStart
    ) {
        // Loading shimmer until a live GPS fix arrives
        if (!hasLiveLocation) {
            // Takes the whole map area while the position is 0,0. The map and the shimmer are
            // never shown together.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .partnerShimmerWave(),
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    shape = RoundedCornerShape(50),
                    color = palette.cardSurface.copy(alpha = 0.94f),
                    shadowElevation = 4.dp
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(Icons.Filled.GpsFixed, "Acquiring GPS", modifier = Modifier.size(16.dp), tint = PartnerEmeraldOnline)
                        Text(
                            text = "Acquiring live GPS street map...",
                            color = palette.textPrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        } else if (hasSystemWebView) {
            // The factory runs once, when this branch first enters composition. There is no update
            // lambda, so recomposition never reloads the page; all later changes go through the
            // effect.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        try {
                            // A fully transparent background lets containerBg show until the first
                            // tiles draw.
                            setBackgroundColor(0x00000000)
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                            settings.userAgentString = "PartnerApp/1.2.0 (Android; Mobile; com.example.partnerapp)"
                            settings.cacheMode = WebSettings.LOAD_DEFAULT
                            
                            // Exposed to the page as window.PartnerMapBridge. The page calls
                            // onTilesLoaded on each tile layer 'load' event, including layers
                            // created by the provider fallback.
                            addJavascriptInterface(object {
                                @JavascriptInterface
                                fun onTilesLoaded() {
                                    isMapLoadedSuccessfully = true
                                }
                            }, "PartnerMapBridge")
                            // onPageFinished also sets the flag, so updates can start even if no
                            // tile layer ever fires 'load'.
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    super.onPageFinished(view, url)
                                    isMapLoadedSuccessfully = true
                                }
                            }
                            
                            // initialZoom is truncated to Int here, so 16.5 would become 16. Only
                            // the initial view is affected, because later zoom values are sent as
                            // floats.
                            val htmlCode = buildPartnerLeafletHtml(
                                partnerLat = partnerFix.latitude,
                                partnerLng = partnerFix.longitude,
                                initialZoom = currentZoom.toInt(),
                                isOnline = isPartnerOnline,
                                isDark = isDark
                            )
                            // The HTML is passed as a string, and the base URL gives the page that
                            // origin. The Leaflet script and stylesheet are fetched from the CDN
                            // links written inside the HTML.
                            loadDataWithBaseURL("https://openstreetmap.org", htmlCode, "text/html", "UTF-8", null)
                            // Assigned last inside the try, so if any earlier setup call throws,
                            // the reference stays null and the effect never scripts this view.
                            webViewRef = this
                        } catch (_: Throwable) {}
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }

        // Release the WebView when leaving composition
        androidx.compose.runtime.DisposableEffect(Unit) {
            // Keyed on Unit, so this runs only when the whole composable leaves composition, not
            // on each recomposition.
            onDispose {
                webViewRef?.let { view ->
                    try {
                        // The view is detached from its children, destroyed, and only then
                        // dropped, so any effect run after disposal sees null and does nothing.
                        view.removeAllViews()
                        view.destroy()
                        webViewRef = null
                    } catch (_: Throwable) {}
                }
            }
        }

        // Status pill; tapping it toggles the live coordinates tooltip
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Tapping the pill toggles showCoordsTooltip, which drives the AnimatedVisibility
            // below.
            Surface(
                modifier = Modifier.clickable { showCoordsTooltip = !showCoordsTooltip },
                shape = RoundedCornerShape(50),
                color = palette.cardSurface.copy(alpha = 0.94f),
                shadowElevation = 4.dp
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(if (isPartnerOnline) PartnerEmeraldOnline else PartnerAmberGold)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // take(26) caps the street name at 26 characters before layout; the ellipsis
                    // then handles any width that is still too narrow.
                    Text(
                        text = "${if (isPartnerOnline) "ONLINE" else "OFFLINE"} · ${partnerFix.streetName.take(26)}",
                        color = palette.textPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // Animates the coordinates card in and out instead of adding or removing it abruptly.
            AnimatedVisibility(visible = showCoordsTooltip) {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xEB0F172A),
                    shadowElevation = 6.dp
                ) {
                    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = "LIVE LOCATION",
                            color = PartnerAmberBright,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        // The hemisphere comes from the sign and the absolute value is printed
                        // with five decimals. For example, latitude -33.868820 gives "33.86882°S".
                        // Accuracy below 1 is raised to 1, so 0.4 shows "±1m", and 12.6 rounds to
                        // "±13m". Locale.US keeps the decimal separator a dot.
                        Text(
                            text = "${"%.5f".format(Locale.US, abs(partnerFix.latitude))}°${if (partnerFix.latitude < 0) "S" else "N"}, ${"%.5f".format(Locale.US, abs(partnerFix.longitude))}°${if (partnerFix.longitude < 0) "W" else "E"} (±${"%.0f".format(Locale.US, partnerFix.accuracyMeters.coerceAtLeast(1f))}m)",
                            color = Color.White,
                            fontSize = 10.sp
                        )
                    }
                }
            }
        }

        // Bottom-right floating utility stack buttons
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 10.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Zoom +
            Surface(
                modifier = Modifier
                    .size(38.dp)
                    .clickable {
                        // 18.5 + 1 = 19.5 is clamped to 19, the same maxZoom that the tile layers
                        // are given in the HTML.
                        currentZoom = (currentZoom + 1f).coerceAtMost(19f)
                    },
                shape = CircleShape,
                color = palette.cardSurface,
                shadowElevation = 4.dp
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Add, "Zoom in", modifier = Modifier.size(18.dp), tint = palette.textPrimary)
                }
            }

            // Zoom -
            Surface(
                modifier = Modifier
                    .size(38.dp)
                    .clickable {
                        // Starting from a recentered 16.5, taps give 15.5, 14.5 and so on down to
                        // 11.5, and the next tap clamps the value to 11.
                        currentZoom = (currentZoom - 1f).coerceAtLeast(11f)
                    },
                shape = CircleShape,
                color = palette.cardSurface,
                shadowElevation = 4.dp
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Remove, "Zoom out", modifier = Modifier.size(18.dp), tint = palette.textPrimary)
                }
            }

            // Recenter / My location
            Surface(
                modifier = Modifier
                    .size(40.dp)
                    .clickable {
                        // The tap count re-keys the effect even when the zoom was already 16.5.
                        // onRecenter is called on every tap.
                        currentZoom = 16.5f
                        recenterTaps++
                        onRecenter()
                    },
                shape = CircleShape,
                color = palette.cardSurface,
                shadowElevation = 5.dp
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Tinted with the online color when online, so the button also reflects the
                    // same status as the pill's dot.
                    Icon(
                        Icons.Filled.MyLocation,
                        contentDescription = "Recenter GPS",
                        modifier = Modifier.size(19.dp),
                        tint = if (isPartnerOnline) PartnerEmeraldOnline else palette.textPrimary
                    )
                }
            }
        }
    }
}

/**
 * Builds a complete HTML page with the Kotlin values written into the script as literals:
 * coordinates as numbers, zoom as an integer and the flags as true/false. The page loads Leaflet
 * from one CDN and, if that script fails, appends a second source. initPartnerMap polls every 250
 * ms until the global L exists. It then attaches the first of three tile URLs, moves to the next
 * one on each tileerror until the list runs out, and defines window.updatePartnerMap for later
 * calls from Kotlin.
 */
private fun buildPartnerLeafletHtml(
    partnerLat: Double,
    partnerLng: Double,
    initialZoom: Int,
    isOnline: Boolean,
    isDark: Boolean
): String {
    // Inside this Kotlin raw string, a dollar sign followed by a name or a brace is a Kotlin
    // template, so the JS must avoid that pattern except for the intended values. trimIndent
    // removes the shared leading indentation from the result.
    return """
<!DOCTYPE html>
<html>
<head>
<meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
<link rel="stylesheet" href="https://cdnjs.cloudflare.com/ajax/libs/leaflet/1.9.4/leaflet.min.css" />
<style>
  html, body, #map { margin:0; padding:0; width:100%; height:100%; background:transparent; }
  .leaflet-control-attribution, .leaflet-control-zoom { display:none !important; }
  .dark-tiles { filter: invert(100%) hue-rotate(180deg) brightness(86%) contrast(92%); }
  @keyframes partnerPulse {
    0% { transform: scale(1.0); opacity: 0.7; }
    100% { transform: scale(2.6); opacity: 0.0; }
  }
  .p-ring {
    position:absolute; inset:0; border-radius:50%;
    border:2px solid rgba(16,185,129,0.75);
    background:rgba(16,185,129,0.22);
    pointer-events:none;
  }
  .pickup-tag {
    background:#111827; color:#fff; padding:3px 8px; border-radius:10px;
    font-family:-apple-system,sans-serif; font-size:10px; font-weight:800;
    white-space:nowrap; box-shadow:0 2px 6px rgba(0,0,0,0.3);
  }
</style>
</head>
<body>
<div id="map"></div>
<script src="https://cdnjs.cloudflare.com/ajax/libs/leaflet/1.9.4/leaflet.min.js" onerror="var s=document.createElement('script');s.src='https://cdn.jsdelivr.net/npm/leaflet@1.9.4/dist/leaflet.js';document.head.appendChild(s);"></script>
<script>
  function initPartnerMap() {
    if (typeof L === 'undefined') { setTimeout(initPartnerMap, 250); return; }
    var map = L.map('map', { zoomControl:false, attributionControl:false }).setView([${partnerLat}, ${partnerLng}], ${initialZoom});
    var isDarkMode = ${isDark};
    var stage = 0;
    var providers = [
      'https://mt1.google.com/vt/lyrs=m&x={x}&y={y}&z={z}',
      'https://basemaps.cartocdn.com/rastertiles/voyager/{z}/{x}/{y}@2x.png',
      'https://tile.openstreetmap.org/{z}/{x}/{y}.png'
    ];
    function attachLayer(idx) {
      var lyr = L.tileLayer(providers[idx], { maxZoom: 19, className: isDarkMode ? 'dark-tiles' : '' }).addTo(map);
      lyr.on('tileerror', function() {
        if (stage < providers.length - 1) {
          stage++;
          map.removeLayer(lyr);
          tileLayer = attachLayer(stage);
        }
      });
      lyr.on('load', function() {
        if (window.PartnerMapBridge && window.PartnerMapBridge.onTilesLoaded) {
          window.PartnerMapBridge.onTilesLoaded();
        }
      });
      return lyr;
    }
    var tileLayer = attachLayer(0);
    var partnerMarker = null;
    var pickupMarker = null;
    var routeLine = null;

    function renderPartnerPin(pLat, pLng, online) {
      if (partnerMarker) map.removeLayer(partnerMarker);
      var dotColor = online ? '#10B981' : '#F59E0B';
      var rings = online
        ? '<div class="p-ring" style="animation:partnerPulse 2s infinite linear;"></div><div class="p-ring" style="animation:partnerPulse 2s infinite linear 0.8s;"></div>'
        : '';
      var html = '<div style="position:relative;width:44px;height:44px;margin-left:-22px;margin-top:-22px;">' +
        rings +
        '<div style="position:absolute;top:11px;left:11px;width:22px;height:22px;border-radius:50%;background:' + dotColor + ';border:3px solid #fff;box-shadow:0 2px 8px rgba(0,0,0,0.4);"></div>' +
        '</div>';
      partnerMarker = L.marker([pLat, pLng], {
        icon: L.divIcon({ className:'p-beacon', html:html, iconSize:[44,44], iconAnchor:[22,22] }),
        interactive: false
      }).addTo(map);
    }

    renderPartnerPin(${partnerLat}, ${partnerLng}, ${isOnline});

    window.updatePartnerMap = function(newLat, newLng, newZoom, online, pickupPt, pickupLabel, routePts, darkFlag) {
      if (typeof darkFlag === 'boolean' && darkFlag !== isDarkMode) {
        isDarkMode = darkFlag;
        var c = tileLayer.getContainer();
        if (c) { darkFlag ? c.classList.add('dark-tiles') : c.classList.remove('dark-tiles'); }
      }
      renderPartnerPin(newLat, newLng, online);
      if (pickupMarker) { map.removeLayer(pickupMarker); pickupMarker = null; }
      if (routeLine) { map.removeLayer(routeLine); routeLine = null; }

      if (pickupPt && pickupPt.length === 2) {
        var pHtml = '<div style="display:flex;flex-direction:column;align-items:center;margin-left:-45px;margin-top:-36px;">' +
          '<div class="pickup-tag">' + (pickupLabel || 'Customer') + '</div>' +
          '<div style="width:16px;height:16px;border-radius:50%;background:#EA580C;border:3px solid #fff;box-shadow:0 2px 6px rgba(0,0,0,0.4);margin-top:3px;"></div>' +
          '</div>';
        pickupMarker = L.marker(pickupPt, {
          icon: L.divIcon({ className:'c-pickup', html:pHtml, iconSize:[90,40], iconAnchor:[45,36] }),
          interactive: false
        }).addTo(map);
      }
      if (routePts && routePts.length >= 2) {
        routeLine = L.polyline(routePts, { color:'#2563EB', weight:5, opacity:0.92, lineCap:'round' }).addTo(map);
        map.fitBounds(routeLine.getBounds(), { padding: [36, 36], maxZoom: 17 });
      } else {
        map.setView([newLat, newLng], newZoom, { animate: true });
      }
    };
  }
  initPartnerMap();
</script>
</body>
</html>
    """.trimIndent()
}

package com.example

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.UiState
import com.example.data.repository.HeyBuddyPartnerRepository
import com.example.location.PartnerLocationEngine
import com.example.update.PartnerUpdateManager
import com.example.viewmodel.PartnerViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf

/** Helpers shared by the Robolectric tests: a fresh partner, the app's store, and waiting. */
object PartnerTestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    val store: FirebaseFirestore get() = FirebaseFirestore.getInstance("(default)")

    /** Signs a new partner in and returns their uid. */
    fun signInNewPartner(): String =
        FirebaseAuth.getInstance().signInWithEmailAndPassword("p${UUID.randomUUID()}@example.com", "pw").result.user.uid

    fun document(path: String): Map<String, Any?>? {
        val (collection, id) = path.substringBeforeLast('/') to path.substringAfterLast('/')
        return store.collection(collection).document(id).get().result.data
    }

    fun collection(path: String) = store.collection(path).get().result.documents

    /** Runs the main looper (and lets background work finish) until the condition holds. */
    fun settleUntil(timeoutMs: Long = 8_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** The view model as PartnerAppNavigation builds it, with its state flows collected as a screen would. */
    fun newViewModel(uid: String): PartnerViewModel {
        val vm = PartnerViewModel(HeyBuddyPartnerRepository(app), PartnerLocationEngine(app), PartnerUpdateManager(app), app, uid)
        listOf(vm.partnerProfileState, vm.bookingsState, vm.onlineBuddyDirectoryState, vm.messagesState, vm.incidentsState, vm.payoutsState, vm.weeklyWithdrawalsCount)
            .forEach { flow -> vm.viewModelScope.launch { flow.collect {} } }
        settleUntil { (vm.partnerProfileState.value as? UiState.Success)?.data?.id == uid }
        return vm
    }

    fun profileOf(vm: PartnerViewModel) = (vm.partnerProfileState.value as UiState.Success).data

    fun bookingsOf(vm: PartnerViewModel) = (vm.bookingsState.value as? UiState.Success)?.data.orEmpty()
}

/*
 * Shared helpers for the security tests. app and container give access to the running application,
 * and fragmentActivity builds a prompt host. drive runs a suspending block on the main dispatcher
 * and pumps Robolectric's main looper until the block completes. Each time a biometric prompt is
 * showing, it answers with the next queued PromptAnswer and counts it. answer cancels through the
 * shadow's error path or approves the prompt. When the prompt holds a cipher, answer builds the
 * framework AuthenticationResult by reflection so the callback receives that same cipher.
 */
package com.galriren.momoassistant.core.security

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.TgaMomoApplication
import com.galriren.momoassistant.core.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import android.hardware.biometrics.BiometricPrompt as FrameworkPrompt

/** Réponse donnée à une invite biométrique pendant [drive]. */
enum class PromptAnswer { APPROVE, CANCEL }

/**
 * A getter, so each access reads the application context current in the running test.
 */
val app: TgaMomoApplication get() = ApplicationProvider.getApplicationContext()
val container: AppContainer get() = app.container

/**
 * setup() takes the activity through its lifecycle so its fragment manager can host the biometric
 * fragment.
 */
fun fragmentActivity(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

/**
 * Exécute [block] sur le thread principal en faisant tourner la boucle Robolectric ; chaque
 * invite biométrique reçoit la réponse suivante de [answers]. Rend le résultat et le nombre
 * d'invites affichées.
 */
fun <T> drive(activity: FragmentActivity, vararg answers: PromptAnswer, block: suspend () -> T): Pair<T, Int> {
    // Answers are consumed in order, one per prompt; an empty queue while a prompt is showing is
    // an error.
    val queue = ArrayDeque(answers.toList())
    var prompts = 0
    // The block only advances when the main looper is pumped below.
    val job = CoroutineScope(Dispatchers.Main).async { block() }
    val deadline = System.currentTimeMillis() + 30_000
    while (!job.isCompleted) {
        // Each turn advances the main looper by 50 ms, running queued and delayed tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            prompts++
            answer(activity, queue.removeFirstOrNull() ?: error("Invite biométrique inattendue"))
        }
        // Stops with "Délai dépassé" once 30 s have passed without completion.
        check(System.currentTimeMillis() < deadline) { "Délai dépassé" }
        // Short pause so background threads used by the block can progress.
        Thread.sleep(5)
    }
    // The loop only exits once the job has completed, so getCompleted returns its value or
    // rethrows its exception.
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    return job.getCompleted() to prompts
}

private fun answer(activity: FragmentActivity, answer: PromptAnswer) {
    if (answer == PromptAnswer.CANCEL) {
        // Cancel maps to the user-cancelled error code.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(FrameworkPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Annulé")
        return
    }
    // L'ombre Robolectric rend un résultat sans CryptoObject : on rend celui confié à l'invite.
    val fragment = activity.supportFragmentManager.fragments.first { it.javaClass.name == "androidx.biometric.BiometricFragment" }
    val viewModel = ReflectionHelpers.getField<Any>(fragment, "mViewModel")
    val crypto = ReflectionHelpers.callInstanceMethod<androidx.biometric.BiometricPrompt.CryptoObject?>(viewModel, "getCryptoObject")
    val cipher = crypto?.cipher
    // A prompt without a cipher can use the shadow's plain success path.
    if (cipher == null) {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        return
    }
    val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
    // Clearing the shadow's current session makes getCurrentPrompt return null, so drive does not
    // count this prompt again.
    ReflectionHelpers.setStaticField(ShadowBiometricPrompt::class.java, "currentAuthenticateSession", null)
    val callback = ReflectionHelpers.getField<FrameworkPrompt.AuthenticationCallback>(session, "callback")
    // The result is built around the prompt's own cipher, with 0 as the int argument.
    val result = ReflectionHelpers.callConstructor(
        FrameworkPrompt.AuthenticationResult::class.java,
        ReflectionHelpers.ClassParameter.from(FrameworkPrompt.CryptoObject::class.java, FrameworkPrompt.CryptoObject(cipher)),
        ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 0),
    )
    // The framework callback reports success carrying that cipher.
    callback.onAuthenticationSucceeded(result)
}

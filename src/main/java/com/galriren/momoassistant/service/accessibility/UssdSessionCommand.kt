package com.galriren.momoassistant.service.accessibility

/**
 * Commandes de l'exécuteur et événements observés par le pont Accessibility,
 * appliqués à la session par [UssdSessionManager.apply].
 */
sealed class UssdSessionCommand {
    /** Dialog attendant une saisie ; [text] est enregistré s'il est non nul. */
    data class DialogObserved(val text: String?) : UssdSessionCommand()

    object SimPickerObserved : UssdSessionCommand()

    object ValueSubmitted : UssdSessionCommand()

    /** Action observée sur le dialog ; passe en attente du réseau. */
    data class ActionObserved(val text: String? = null) : UssdSessionCommand()

    object ResultClassified : UssdSessionCommand()

    object UserCancelled : UssdSessionCommand()

    object Timeout : UssdSessionCommand()

    /** Dialog final sans champ de saisie : réponse de l'opérateur. */
    data class FinalDialogObserved(val text: String?) : UssdSessionCommand()

    /** Dialog d'erreur du téléphone (problème de connexion, code MMI invalide). */
    data class ErrorDialogObserved(val text: String?) : UssdSessionCommand()

    /** Le dialog a disparu avant la réponse. */
    object DialogLost : UssdSessionCommand()
}

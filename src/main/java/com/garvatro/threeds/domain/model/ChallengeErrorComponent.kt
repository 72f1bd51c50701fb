package com.garvatro.threeds.domain.model

/** The component that found the error, as the Erro message's errorComponent. */
enum class ChallengeErrorComponent(val value: String) { SDK("C"), SERVER("S"), DS("D"), ACS("A") }

/** The message in which the error was found, as the Erro message's errorMessageType. */
enum class ChallengeErrorMessageType(val value: String) { CREQ("CReq"), CRES("CRes"), ERRO("Erro") }

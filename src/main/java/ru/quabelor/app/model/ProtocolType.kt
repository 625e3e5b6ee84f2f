/*
 * Chooses which preset block list Protocols.blocksFor returns.
 */
package ru.quabelor.app.model

enum class ProtocolType { QUICK, FULL, ASYMMETRIC }

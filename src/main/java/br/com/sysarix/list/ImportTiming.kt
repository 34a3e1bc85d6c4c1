/*
 * Lets this package name the repository's nested timing type without qualifying it.
 */
package br.com.sysarix.list

internal typealias ImportTiming = PlaylistRepository.ImportTiming

/*
 * Encodes a database dump into a password-protected backup file and decodes it back. encode
 * derives an AES key and an HMAC key from the password and a fresh salt, encrypts the bytes,
 * records their SHA-256 and signs the JSON fields. decode repeats the derivation from the stored
 * salt, then checks format, signature, decryption and checksum in that order before rebuilding the
 * manifest. Any failure surfaces as InvalidBackupException.
 */
package com.galriren.momoassistant.core.backup

import android.util.Base64
import com.galriren.momoassistant.core.backup.model.BackupManifest
import com.galriren.momoassistant.core.backup.model.BackupMetadata
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Format du fichier de sauvegarde : un document JSON portant le manifeste, les comptages, la base
 * chiffrée (AES-GCM) et sa somme SHA-256, le tout signé (HMAC-SHA256). Les deux clés sont
 * dérivées du mot de passe administrateur (PBKDF2, sel aléatoire).
 */
object BackupFileCodec {

    /** Contenu déchiffré et vérifié d'une sauvegarde. */
    class Decoded(val manifest: BackupManifest, val metadata: BackupMetadata?, val databaseBytes: ByteArray)

    /** Fichier illisible, altéré ou mot de passe erroné ; le message est destiné à l'agent. */
    class InvalidBackupException(message: String) : Exception(message)

    /**
     * decode rejects any file whose format field differs, so changing this value makes existing
     * files unreadable.
     */
    private const val FORMAT_VERSION = 1
    private const val PBKDF2_ITERATIONS = 120_000
    /**
     * GCM tag length; encrypt and decrypt must use the same value.
     */
    private const val GCM_TAG_BITS = 128

    fun encode(
        manifest: BackupManifest,
        metadata: BackupMetadata,
        databaseBytes: ByteArray,
        password: String
    ): ByteArray {
        val random = SecureRandom()
        // A new salt and IV on every call, so encoding the same database twice with the same
        // password gives different keys and ciphertext. Both are stored in clear so decode can
        // redo the derivation.
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val (encKey, macKey) = deriveKeys(password, salt)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, encKey, GCMParameterSpec(GCM_TAG_BITS, iv))
        // GCM appends the 16-byte authentication tag to the ciphertext, so payload is 16 bytes
        // longer than databaseBytes.
        val payload = cipher.doFinal(databaseBytes)
        val body = JSONObject()
            .put("format", FORMAT_VERSION)
            .put("manifest", JSONObject()
                .put("organizationCode", manifest.organizationCode)
                .put("createdAt", manifest.createdAt)
                .put("roomSchemaVersion", manifest.roomSchemaVersion)
                .put("appVersion", manifest.appVersion))
            .put("metadata", JSONObject()
                .put("contactCount", metadata.contactCount)
                .put("networkProfileCount", metadata.networkProfileCount)
                .put("stationCount", metadata.stationCount))
            .put("salt", b64(salt))
            .put("iv", b64(iv))
            .put("checksum", sha256Hex(databaseBytes))
            .put("payload", b64(payload))
        // Added only after all signed fields are in place; sign never reads this field, so decode
        // can recompute the same value from the parsed body.
        body.put("signature", b64(sign(macKey, body)))
        return body.toString().toByteArray(Charsets.UTF_8)
    }

    fun decode(fileBytes: ByteArray, password: String): Decoded {
        val body = try {
            // Any parse failure becomes the generic unreadable message, and the original cause is
            // dropped.
            JSONObject(String(fileBytes, Charsets.UTF_8))
        } catch (e: Exception) {
            throw InvalidBackupException("Fichier de sauvegarde illisible.")
        }
        try {
            if (body.getInt("format") != FORMAT_VERSION) {
                throw InvalidBackupException("Format de sauvegarde non pris en charge.")
            }
            val (encKey, macKey) = deriveKeys(password, unb64(body.getString("salt")))
            val signature = unb64(body.getString("signature"))
            // Checked before decrypting, so a wrong password fails here through a different macKey
            // rather than inside GCM. isEqual compares the arrays without stopping at the first
            // differing byte.
            if (!MessageDigest.isEqual(signature, sign(macKey, body))) {
                throw InvalidBackupException("Signature invalide : mot de passe erroné ou fichier altéré.")
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, encKey, GCMParameterSpec(GCM_TAG_BITS, unb64(body.getString("iv"))))
            // doFinal verifies the GCM tag and throws on a mismatch; the generic catch below turns
            // that into InvalidBackupException.
            val databaseBytes = cipher.doFinal(unb64(body.getString("payload")))
            if (sha256Hex(databaseBytes) != body.getString("checksum")) {
                throw InvalidBackupException("Somme de contrôle invalide : base corrompue.")
            }
            val m = body.getJSONObject("manifest")
            val manifest = BackupManifest(
                organizationCode = m.getString("organizationCode"),
                createdAt = m.getString("createdAt"),
                roomSchemaVersion = m.getInt("roomSchemaVersion"),
                appVersion = m.getString("appVersion")
            )
            // metadata is optional on read: a file without it yields null counts instead of
            // failing.
            val metadata = body.optJSONObject("metadata")?.let {
                BackupMetadata(it.getInt("contactCount"), it.getInt("networkProfileCount"), it.getInt("stationCount"))
            }
            return Decoded(manifest, metadata, databaseBytes)
        } catch (e: InvalidBackupException) {
            // Rethrown as is, so the specific message is not wrapped into the generic one below.
            throw e
        } catch (e: Exception) {
            throw InvalidBackupException("Sauvegarde invalide : ${e.message}")
        }
    }

    /** Signe tout le document sauf la signature elle-même, champs pris dans un ordre fixe. */
    private fun sign(macKey: SecretKeySpec, body: JSONObject): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(macKey)
        // Each field name is fed before its value, so moving content from one field to another
        // changes the MAC. The value is the field's JSON text as held by body; a missing field
        // contributes the text "null".
        for (key in listOf("format", "manifest", "metadata", "salt", "iv", "checksum", "payload")) {
            mac.update(key.toByteArray(Charsets.UTF_8))
            mac.update(body.opt(key).toString().toByteArray(Charsets.UTF_8))
        }
        return mac.doFinal()
    }

    private fun deriveKeys(password: String, salt: ByteArray): Pair<SecretKeySpec, SecretKeySpec> {
        // Asks for 512 bits of output: the first 32 bytes become the AES-256 key and the last 32
        // the HMAC key, so one derivation serves both.
        val spec = PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 512)
        val material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        // Clears the spec's copy of the password characters once the key material is out.
        spec.clearPassword()
        return SecretKeySpec(material.copyOfRange(0, 32), "AES") to
            SecretKeySpec(material.copyOfRange(32, 64), "HmacSHA256")
    }

    /**
     * Lowercase hex, two characters per byte, 64 characters in all; decode compares it as a plain
     * string.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * NO_WRAP keeps each value on one line, with no newline characters inside the JSON strings.
     */
    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun unb64(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
}

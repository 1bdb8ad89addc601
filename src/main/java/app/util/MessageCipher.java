/*
 * Encrypts and decrypts chat text between the local user and one friend. Each side combines its
 * own EC private key with the other side's public key, and the keys are read from EncryptedPrefs.
 * publishPublicKey must have stored the local pair, and the friend's public key must be saved,
 * before messages are encrypted. Outgoing text goes through encryptForFriend, which adds the
 * "e2e:" mark. On receipt, isEncrypted detects the mark, stripMark removes it, and decrypt
 * recovers the text.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.R;
import com.selsatec.chat.utils.EncryptedPrefs;

import android.util.Base64;

import com.selsatec.chat.network.http.HttpRestHelper;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;

import util.StringUtils;

public abstract class MessageCipher {
    private static final String TAG = "MessageCipher";

    /** Marks a text body that encryptForFriend encrypted. */
    private static final String MARK = "e2e:";

    /**
     * The text encrypted for the friend when both the friend's public key and the local private key are known,
     * marked so that the receiver knows to decrypt it; else the text itself. Null when encrypting fails.
     */
    public static String encryptForFriend(Context context, String friendUid, String text) {
        // If either key is missing, the text is sent as plain text and unmarked. Past this check,
        // encrypt always has both keys.
        if (StringUtils.isEmpty(EncryptedPrefs.getLocalUserToFriendPublicKey(context, friendUid))
                || StringUtils.isEmpty(EncryptedPrefs.getLocalUserPrivateKey(context)))
            return text;
        String ciphertext = encrypt(context, friendUid, text);
        // A null result from a failed encryption is passed on unchanged. A blank input is also
        // returned unchanged, because encrypt gives it back as is and it equals text. Anything
        // else is prefixed, so "hi" becomes "e2e:" followed by its ciphertext.
        return ciphertext == null || ciphertext.equals(text) ? ciphertext : MARK + ciphertext;
    }

    /**
     * Makes the local key pair once (EC on secp256r1; X.509 public and PKCS#8 private key in Base64) and gives its
     * public half to the server, for friends to fetch. Runs off the main thread.
     */
    public static void publishPublicKey(Context context, String uid) {
        Map pair = EncryptedPrefs.getLocalUserKeyPair(context);
        try {
            // A pair is generated only when none is stored, so repeated calls keep the same keys.
            // The public half is stored under "pbk" and the private half under "prk".
            if (pair.isEmpty()) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair keys = generator.generateKeyPair();
                pair = new HashMap();
                pair.put("pbk", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
                pair.put("prk", Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP));
                EncryptedPrefs.setLocalUserKeyPair(context, pair);
            }
            // The public key is submitted on every call, not only when it is first generated.
            HttpRestHelper.submitPublicKey(uid, (String) pair.get("pbk"));
        } catch (GeneralSecurityException e) {
            // A generation failure is logged only, and nothing is stored or submitted.
            Log.e(TAG, "no key pair", e);
        }
    }

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(MARK);
    }

    public static String stripMark(String text) {
        // This expects a marked text: "e2e:abc" gives "abc". Call isEncrypted first, because a
        // text shorter than the mark throws.
        return text.substring(MARK.length());
    }

    /**
     * 使用发送方的公钥和本地用户的私钥，来解密消息。
     * 因为只能是用我自己的私钥和对方的公钥才可以解密自己的消息
     *
     * @param sendUserUid 发送方用户uid，本地保存自己的私钥和别人的公钥
     * @param ciphertext  密文
     * @return 返回解密后的字符串
     */
    public static String decrypt(Context context, String sendUserUid, String ciphertext) {
        // Blank input comes back unchanged and is never treated as an error.
        if (StringUtils.isEmpty(ciphertext, true)) {
            return ciphertext; // 只空字符串不需要加解密
        }

        // 使用我的私钥和对方的公钥进行加解密（B使用自己的私钥和A的公钥解密）
        String userSendPublicKey = EncryptedPrefs.getLocalUserToFriendPublicKey(context, sendUserUid);
        String userPrivateKey = EncryptedPrefs.getLocalUserPrivateKey(context);

        // 确保相对方的公钥和本地的私钥都有值后，才进行解密
        String plaintext;
        try {
            if (StringUtils.isEmpty(userSendPublicKey) || StringUtils.isEmpty(userPrivateKey)) {
                // 1.公钥或私钥为空
                plaintext = ArrayUtils.formatString(context, R.string.message_indeed_the_key);
            } else {
                PublicKey publicKey = KeyPairUtils.decodePublicKey(userSendPublicKey, "secp256r1");
                // The local private key is parsed as EC and the sender's public key as secp256r1,
                // matching the format that publishPublicKey stores.
                plaintext = KeyPairUtils.decrypt(ciphertext, KeyPairUtils.generateSharedSecret(KeyPairUtils.decodePrivateKey("EC", userPrivateKey), publicKey));
            }
        } catch (Exception e) {
            e.printStackTrace();

            // 解密失败, 可能是用私钥、公钥或这2个参数都有问题导致解密失败
            Log.e(TAG, "\u6d88\u606f\u89e3\u5bc6\u5931\u8d25\uff1a" + e.getMessage());
            // Failures are caught and turned into a localized error string, so a caller always
            // gets text to show and never an exception.
            plaintext = ArrayUtils.formatString(context, R.string.message_decryp_error);
        }

        return plaintext;
    }

    /**
     * 使用本地用户的私钥和接收方的公钥加密消息
     *
     * @param recvUserUid 接收方用户uid
     * @param msgPlaintext 消息明文
     * @return 加密后的字符串，无法加密时返回原文，加密失败时返回 null
     */
    public static String encrypt(Context context, String recvUserUid, String msgPlaintext) {
        if (StringUtils.isEmpty(msgPlaintext, true)) {
            return msgPlaintext; // 只空字符串不需要加解密
        }

        String ciphertextRet;
        try {
            // 使用我的私钥和对方的公钥进行加密（A使用自己的私钥和B的公钥加密）
            String userSendPublicKey = EncryptedPrefs.getLocalUserToFriendPublicKey(context, recvUserUid);
            String userPrivateKey = EncryptedPrefs.getLocalUserPrivateKey(context);

            // 对方的公钥和本地的私钥都为空时，不进行加密
            if (StringUtils.isEmpty(userSendPublicKey) && StringUtils.isEmpty(userPrivateKey)) {
                // With both keys missing, the plain text is returned unencrypted.
                ciphertextRet = msgPlaintext; // 无法加密，则直接使用原文
            } else {
                // 加密消息内容
                PublicKey publicKey = KeyPairUtils.decodePublicKey(userSendPublicKey, "secp256r1");
                ciphertextRet = KeyPairUtils.encrypt(msgPlaintext, KeyPairUtils.generateSharedSecret(KeyPairUtils.decodePrivateKey("EC", userPrivateKey), publicKey));
            }
        } catch (Exception e) {
            // 加密失败, 可能是用私钥、公钥或这2个参数都有问题导致加密失败
            Log.e(TAG, "\u6d88\u606f\u52a0\u5bc6\u5931\u8d25\uff1a" + e.getMessage());
            // Null means encryption failed, which the caller can tell apart from the unchanged
            // plain text returned above.
            ciphertextRet = null;
        }

        return ciphertextRet;
    }
}

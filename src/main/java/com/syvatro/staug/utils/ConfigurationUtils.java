package com.syvatro.staug.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * A collection of utilities that can help an Android app learn about its configuration.
 */
public class ConfigurationUtils
{
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
	/**
	 * The result is cached once per process; unsynchronized races only recompute the same value.
	 */
	private static Boolean _isDevelopmentBuild = null;

	public static boolean isDevelopmentBuild(Context ctx)
	{
		if (_isDevelopmentBuild == null)
		{
			boolean isDebug = false;
			try
			{
				// Read the signing certificates of this package
				PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
																		PackageManager.GET_SIGNATURES);
				Signature[] signatures = pi.signatures;

				if (signatures == null || signatures.length == 0)
				{
					// Missing signatures are treated as a development build.
					isDebug = true; // apps without signatures are treated as debug builds
				}
				else
				{
					for (Signature sig : signatures)
					{
						// check for the signature that the debug keystore (from the Android SDK) uses
						if (sig.hashCode() == 348984625)
						{
							isDebug = true;
							break;
						}

						// Find the Common Name of the certificate, and see if it's "Android Debug"
						try
						{
							CertificateFactory factory = CertificateFactory.getInstance("X.509");
							X509Certificate cert =
									(X509Certificate) factory.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
							if (cert.getSubjectX500Principal().equals(DEBUG_DN))
							{
								isDebug = true;
								break;
							}
						}
						catch (CertificateException ignored)
						{
						}
					}
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
			_isDevelopmentBuild = isDebug;
		}

		return _isDevelopmentBuild;
	}
}

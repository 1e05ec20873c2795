// Stand-in for AWS Cognito's CognitoCachingCredentialsProvider: the S3 stand-in needs no credentials.
package com.amazonaws.auth;

import android.content.Context;
import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}

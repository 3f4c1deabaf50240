package com.dravaren.launcher;

/**
 * Credentials that an expansion policy may hand out for its downloads.
 */
public interface IExpansionPolicyCredentials
{
}

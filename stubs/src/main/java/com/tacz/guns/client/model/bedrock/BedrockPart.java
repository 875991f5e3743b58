// Stand-in for the TACZ mod com.tacz.guns.client.model.bedrock.BedrockPart: only what this mod calls.
package com.tacz.guns.client.model.bedrock;

public class BedrockPart {
}

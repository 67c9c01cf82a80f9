/*
 * Implemented by AiProvider's constants; callers read the id, display name, base address and
 * offered model names through it.
 */
package name.sydalia.think.ai.entity;

import java.util.List;

/** An AI service provider with an OpenAI-style chat-completions API: its id, name, address and models. */
public interface IAiType {
  String getAiType();

  String getAiName();

  /** The base address of its API, to which "/chat/completions" is added. */
  String getAiHost();

  List<String> getAiModels();
}
